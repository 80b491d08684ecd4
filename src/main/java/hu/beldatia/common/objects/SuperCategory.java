/*
 * Plain mutable holder for one shop category, filled through setters. DataStore's getCategory
 * finds a category by comparing its name with equals.
 */
package hu.beldatia.common.objects;

/**
 * Kategória a boltból
 */
public class SuperCategory {
    private String id;
    private String name;
    private String link;
    private int sort;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }
}
