/*
 * Tests three rules of the common code: which texts `Utils.isValidNumber` accepts, how
 * `Utils.calculateLicenseType` turns text into a `License`, and how `DataStore.getProductList`
 * picks and orders products from the shared product map.
 */
package hu.beldatia.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.beldatia.common.enums.License;
import hu.beldatia.common.objects.SuperProduct;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CommonRulesTest {

    @Test
    void numbersAreWholeNumbersOnly() {
        assertTrue(Utils.isValidNumber("42"));
        assertTrue(Utils.isValidNumber("-3"));
        assertFalse(Utils.isValidNumber(null));
        assertFalse(Utils.isValidNumber(""));
        // Only whole numbers pass, with or without a leading minus, so decimals, trailing letters,
        // null and the empty string all fail.
        assertFalse(Utils.isValidNumber("4.5"));
        assertFalse(Utils.isValidNumber("12a"));
        // Eleven nines lie beyond the int range, and the text is rejected even though its digits
        // are valid.
        assertFalse(Utils.isValidNumber("99999999999"));
    }

    @Test
    void licenceTextIsTheConstantsOrdinal() {
        assertEquals(License.UNKNOWN, Utils.calculateLicenseType("0"));
        assertEquals(License.FREE, Utils.calculateLicenseType("1"));
        assertEquals(License.PRO, Utils.calculateLicenseType("2"));
        // "3" is past the last tested constant and falls back to `UNKNOWN`, as do a constant's
        // name ("PRO") and null; only the digits of an ordinal select a licence.
        assertEquals(License.UNKNOWN, Utils.calculateLicenseType("3"));
        assertEquals(License.UNKNOWN, Utils.calculateLicenseType("PRO"));
        assertEquals(License.UNKNOWN, Utils.calculateLicenseType(null));
    }

    @Test
    void productListHoldsOneCategoryInSortOrder() {
        // The product map is static and shared, so it is cleared before and after the test to keep
        // other tests' products out.
        DataStore.getProducts().clear();
        product(1, "a", 30);
        product(2, "b", 10);
        product(3, "a", 20);
        product(4, "a", 10);
        List<Integer> ids = new ArrayList<Integer>();
        for (SuperProduct product : DataStore.getProductList("a")) {
            ids.add(product.getId());
        }
        // Category "a" holds ids 1 (sort 30), 3 (sort 20) and 4 (sort 10); ascending sort gives 4,
        // 3, 1, and id 2 is left out because its category is "b".
        assertEquals(List.of(4, 3, 1), ids);
        // A category with no products yields an empty list rather than null.
        assertTrue(DataStore.getProductList("none").isEmpty());
        DataStore.getProducts().clear();
    }

    private static void product(int id, String categoryId, int sort) {
        SuperProduct product = new SuperProduct();
        product.setId(id);
        product.setCategoryId(categoryId);
        product.setSort(sort);
        DataStore.getProducts().put(id, product);
    }
}
