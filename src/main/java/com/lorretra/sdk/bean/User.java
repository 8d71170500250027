package com.lorretra.sdk.bean;

/**
 * 用户实体
 */
public class User {
    int height, weight;

    /**
     * Height in centimetres and weight in kilograms, stored as given.
     */
    public User(int height, int weight) {
        this.height = height;
        this.weight = weight;
    }

    public int getHeight() {
        return height;
    }

    public int getWeight() {
        return weight;
    }
}
