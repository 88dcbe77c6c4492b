package com.example.adgraph.miniwebsite;

/**
 * A product of the mini website. The id is the server's, or "" until the server gives one.
 */
public class Product {
    private final String id;
    private final String title;
    private final String description;
    private final String price;
    private final String imageBase64;

    public Product(String id, String title, String description, String price, String imageBase64) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.price = price;
        this.imageBase64 = imageBase64;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public String getImageBase64() {
        return imageBase64;
    }
}
