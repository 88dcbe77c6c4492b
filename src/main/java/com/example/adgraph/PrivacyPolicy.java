/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.example.adgraph;

public class PrivacyPolicy {}
