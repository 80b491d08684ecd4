/*
 * Plain mutable holder for one shop product, filled through setters. DataStore groups products
 * under a category by their categoryId and orders them by their sort value; getProduct looks a
 * product up by an integer key.
 */
package hu.beldatia.common.objects;

/**
 * Termék a boltból
 */
public class SuperProduct {
    private int id;
    private String name;
    /**
     * A String, compared with equals against the id passed to getProductList.
     */
    private String categoryId;
    private String link;
    private int price;
    /**
     * Ascending: in getProductList a product with a lower value comes first.
     */
    private int sort;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }
}
