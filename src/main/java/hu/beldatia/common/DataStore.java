/*
 * Static, process-wide store of the shop's categories and products and of the purchase ids, kept
 * in concurrent collections so one thread can fill them while another reads. Products are looked
 * up by integer id directly. Categories are found by a linear scan over their names. A category's
 * product list is built by filtering all products and sorting them.
 */
package hu.beldatia.common;

import hu.beldatia.common.objects.SuperCategory;
import hu.beldatia.common.objects.SuperProduct;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A boltból lekért adatok tárolója (aszinkron szálak töltik, a szerver szála olvassa)
 */
public class DataStore {
    /**
     * Copy-on-write, so iterating sees a snapshot and never throws ConcurrentModificationException
     * while another thread adds ids.
     */
    private static final List<String> callbackIDs = new CopyOnWriteArrayList<String>();
    private static final Map<String, SuperCategory> categories = new ConcurrentHashMap<String, SuperCategory>();
    private static final Map<Integer, SuperProduct> products = new ConcurrentHashMap<Integer, SuperProduct>();

    public static double getPluginVersion() {
        // Hard-coded; UpdateManager and VersionManager compare other version values against this
        // one.
        return 2.9;
    }

    public static List<String> getCallbackIDs() {
        return callbackIDs;
    }

    public static Map<String, SuperCategory> getCategories() {
        return categories;
    }

    public static Map<Integer, SuperProduct> getProducts() {
        return products;
    }

    /**
     * Returns null when no product has that id.
     */
    public static SuperProduct getProduct(int id) {
        return products.get(id);
    }

    /**
     * @return SuperCategory: a megadott nevű kategória, vagy null
     */
    public static SuperCategory getCategory(String name) {
        // Returns the first name match in the map's unspecified order, so with duplicate names any
        // one of them may be returned.
        for (SuperCategory category : categories.values()) {
            if (category.getName().equals(name)) {
                return category;
            }
        }
        return null;
    }

    /**
     * @return ArrayList: a kategória termékei sorrend szerint
     */
    public static ArrayList<SuperProduct> getProductList(String categoryId) {
        ArrayList<SuperProduct> list = new ArrayList<SuperProduct>();
        for (SuperProduct product : products.values()) {
            if (product.getCategoryId().equals(categoryId)) {
                list.add(product);
            }
        }
        // Sorts by ascending sort value; products that share a value keep the order in which the
        // map yielded them, which is unspecified.
        list.sort(Comparator.comparingInt(SuperProduct::getSort));
        return list;
    }
}
