/*
 * Builds the chest-style menus players use to browse shop categories and products, and keeps
 * per-product item stacks in menu.yml. reloadInventories fills the shared categories inventory
 * from DataStore. A click on a category item is resolved by its colour-stripped display name and
 * opens a new products inventory. A click on a product item reads the id back from the last lore
 * line written by addIdToLore and prints the product's name, price and link in chat. The
 * constructor sets the static config, instance and back item, so it must run before saveItemStack,
 * loadItemStack or the click handlers; menus are recognised only by their titles.
 */
package hu.beldatia.bukkit.managers;

import hu.beldatia.bukkit.ResourceHandler;
import hu.beldatia.bukkit.Settings;
import hu.beldatia.bukkit.objects.Category;
import hu.beldatia.bukkit.objects.Product;
import hu.beldatia.common.DataStore;
import hu.beldatia.common.Utils;
import hu.beldatia.common.objects.SuperCategory;
import hu.beldatia.common.objects.SuperProduct;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class GUIManager extends ResourceHandler implements Listener {

    // Manager instance
    private static GUIManager guiManager;

    // GUIs
    private static Inventory categoriesGui = null;
    /**
     * These titles are used both to create the inventories and to recognise them in the click
     * handlers, so the two uses must stay equal.
     */
    private static String categoriesGuiName = "Kategóriák";
    private static String productsGuiName = "Termékek";

    // Menu configuration, shortcut
    private static FileConfiguration config;

    // ItemStacks
    private static ItemStack backItem;

    public GUIManager() {

        // Loads menu.yml through ResourceHandler; getResourceConfig and save below work on that
        // file.
        super("menu.yml");

        // Set instance
        guiManager = this;

        // Set config
        config = getResourceConfig();

        // Init items
        backItem = buildItemStack(Material.ARROW, ChatColor.RED + "Vissza");

    }

    /**
     *
     * Initializes or reloads our in-game categories GUI.
     *
     * It builds a fresh new inventory (or clears the existing one if its size still fits),
     * and populates it with items, based on your category database.
     *
     */

    public static void reloadInventories() {

        // Build the inventory
        int neededSize = calculateInventorySize(DataStore.getCategories().size());

        // A new inventory is created only when the slot count changes; otherwise the same object
        // is cleared and refilled, so the reference reopened by the back button stays current.
        if (categoriesGui == null || categoriesGui.getSize() != neededSize) {
            categoriesGui = Bukkit.createInventory(null, neededSize, categoriesGuiName);
        } else {
            // Inventory already exists, clear items.
            categoriesGui.clear();
        }

        // Populate the inventory with our fetched categories
        for (Map.Entry<String, SuperCategory> e : DataStore.getCategories().entrySet()) {
            // The cast requires every category in DataStore to be a Bukkit-side Category,
            // otherwise a ClassCastException ends the reload.
            final Category category = (Category) e.getValue();
            // addItem takes the first free slot, so items follow the map's iteration order; the
            // display name set here is what onCategoriesInventory later looks up.
            categoriesGui.addItem(buildItemStack(category.getGuiMaterial(), category.getName()));
        }

    }

    private static ItemStack buildItemStack(Material material, String itemName) {
        ItemStack is = new ItemStack(material);
        ItemMeta im = is.getItemMeta();
        im.setDisplayName(itemName);
        is.setItemMeta(im);
        return is;
    }

    private static ItemStack buildItemStack(Material material, String itemName, List<String> itemLore) {
        ItemStack is = new ItemStack(material);
        ItemMeta im = is.getItemMeta();
        im.setDisplayName(itemName);
        im.setLore(itemLore);
        is.setItemMeta(im);
        return is;
    }

    private static ItemStack buildItemStack(Material material, String itemName, List<String> itemLore, Enchantment enchantment) {
        ItemStack is = new ItemStack(material);
        ItemMeta im = is.getItemMeta();
        im.setDisplayName(itemName);
        im.setLore(itemLore);
        is.setItemMeta(im);
        // addUnsafeEnchantment skips Bukkit's applicability and level checks, so any enchantment
        // can be put on any material at level 1.
        is.addUnsafeEnchantment(enchantment, 1);
        return is;
    }

    @SuppressWarnings("unused")
	private static ItemStack buildItemStack(Material material, byte data, String itemName, List<String> itemLore) {
        // The data byte is widened to the short durability/damage value that older item APIs use
        // for variants.
        ItemStack is = new ItemStack(material, 1, (short) data);
        ItemMeta im = is.getItemMeta();
        im.setDisplayName(itemName);
        im.setLore(itemLore);
        is.setItemMeta(im);
        return is;
    }

    @SuppressWarnings("unused")
	private static ItemStack buildItemStack(Material material, byte data, String itemName) {
        ItemStack is = new ItemStack(material, 1, (short) data);
        ItemMeta im = is.getItemMeta();
        im.setDisplayName(itemName);
        is.setItemMeta(im);
        return is;
    }

    @SuppressWarnings("unused")
	private static ItemStack buildItemStack(Material material, byte data, int amount, String itemName, List<String> itemLore) {
        ItemStack is = new ItemStack(material, amount, (short) data);
        ItemMeta im = is.getItemMeta();
        im.setDisplayName(itemName);
        im.setLore(itemLore);
        is.setItemMeta(im);
        return is;
    }

    /**
     * Picks the smallest row-multiple strictly greater than the count, capped at 54: 0 gives 9, 8
     * gives 9, 9 gives 18, 45 gives 54 and 60 gives 54. Because of the strict comparison, a count
     * equal to a multiple of nine always gets an extra row, leaving the last slot free for the
     * back item.
     */
    private static int calculateInventorySize(int neededSlot) {

        if (neededSlot < 9) {
            return 9;
        }

        if (neededSlot < 18) {
            return 18;
        }

        if (neededSlot < 27) {
            return 27;
        }

        if (neededSlot < 36) {
            return 36;
        }

        if (neededSlot < 45) {
            return 45;
        }

        if (neededSlot < 54) {
            return 54;
        }

        return 54;

    }

    /**
     * Returns the last slot index (size minus one) for the six chest sizes, and 0 for any other
     * size.
     */
    public static int getBackItemLastSlot(int inventorySize) {

        if (inventorySize == 9) {
            return 8;
        }

        if (inventorySize == 18) {
            return 17;
        }

        if (inventorySize == 27) {
            return 26;
        }

        if (inventorySize == 36) {
            return 35;
        }

        if (inventorySize == 45) {
            return 44;
        }

        if (inventorySize == 54) {
            return 53;
        }

        return 0;
    }

    /**
     * Writes the stack under products.ids.<id>.itemstack, updates the loaded product if it exists
     * so menus use it without a refresh, then writes menu.yml to disk.
     */
    public static void saveItemStack(int id, ItemStack itemStack) {

        // Save to config
        config.set("products.ids." + id + ".itemstack", itemStack);

        // "Live" update (itemstack)
        Product product = (Product) DataStore.getProduct(id);

        if (product != null) {
            product.setItemStack(itemStack);
        }

        // Save config
        guiManager.save();

    }

    /**
     * Returns null when nothing is stored for the id; ProductsManager then leaves the product's
     * stack unset.
     */
    public static ItemStack loadItemStack(int id) {
        return config.getItemStack("products.ids." + id + ".itemstack");
    }

    @EventHandler
    public void onCategoriesInventory(InventoryClickEvent event) {

        // Any click while the categories menu is open is cancelled, including clicks in the
        // player's own inventory below it, so items cannot be moved in or out.
        if (event.getInventory().getName().equals(categoriesGuiName)) {
            event.setCancelled(true);
        }

        // The clicked inventory is null for clicks outside the window.
        if (event.getClickedInventory() == null) {
            return;
        }

        // Got correct page?
        if (!event.getClickedInventory().getName().equals(categoriesGuiName)) {
            return;
        }

        // Got item?
        if (event.getCurrentItem() == null
                || event.getCurrentItem().getType() == Material.AIR) {
            return;
        }

        // Check if click source is valid
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }

        // Cancel event
        event.setCancelled(true);

        // Shortcuts
        final Player player = (Player) event.getWhoClicked();
        final ItemStack clickedItem = event.getCurrentItem();
        final ItemMeta clickedItemMeta = clickedItem.getItemMeta();

        if (clickedItemMeta == null) {
            return;
        }

        if (!clickedItemMeta.hasDisplayName()) {
            return;
        }
        
        // Colour codes are removed so the name matches the key DataStore uses for the category.
        final String categoryName = ChatColor.stripColor(clickedItem.getItemMeta().getDisplayName());
        final SuperCategory superCategory = DataStore.getCategory(categoryName);

        if (superCategory == null) {
            return;
        }

        final String id = superCategory.getId();

        // The double cast only changes the static type; each element must really be a Product or
        // the loop below throws.
        final ArrayList<Product> products = (ArrayList<Product>) (ArrayList) DataStore.getProductList(id);

        if (products.size() < 1) {
            return;
        }

        int counter = 0;
        // Sized from the full product count, for example 50 products give 54 slots, the first 45
        // are placed in slots 0 to 44 and the back item goes to slot 53.
        final int neededSlot = calculateInventorySize(products.size());
        final Inventory productsInventory = Bukkit.createInventory(null, neededSlot, productsGuiName);

        for (Product product : products) {

            // A stored stack is cloned so the id lore added next does not change the product's
            // saved stack.
            final ItemStack is = product.getItemStack() != null ? product.getItemStack().clone() : buildItemStack(product.getGuiMaterial(), product.getName());

            // Allow parsing of the product id with lore, on click
            addIdToLore(is, product);

            productsInventory.addItem(is);

            // At most 45 products, leaving room for the back button
            if (++counter >= 45) {
                break;
            }

        }

        // The back item overwrites the last slot; with the sizing above, products never reach it.
        productsInventory.setItem(getBackItemLastSlot(neededSlot), backItem);

        player.openInventory(productsInventory);

    }

    @EventHandler
    public void onProductsInventory(InventoryClickEvent event) {

        // Same title-based cancel as the categories menu, covering clicks anywhere while the
        // products menu is open.
        if (event.getInventory().getName().equals(productsGuiName)) {
            event.setCancelled(true);
        }

        if (event.getClickedInventory() == null) {
            return;
        }

        // Got correct page?
        if (!event.getClickedInventory().getName().equals(productsGuiName)) {
            return;
        }

        // Got item?
        if (event.getCurrentItem() == null
                || event.getCurrentItem().getType() == Material.AIR) {
            return;
        }

        // Check if click source is valid
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }

        // Cancel event
        event.setCancelled(true);

        // Shortcuts
        final Player player = (Player) event.getWhoClicked();
        final ItemStack clickedItem = event.getCurrentItem();
        final ItemMeta clickedItemMeta = clickedItem.getItemMeta();

        if (clickedItemMeta == null) {
            return;
        }

        // Back item, redirect user back to categories
        if (clickedItemMeta.hasDisplayName() && ChatColor.stripColor(clickedItemMeta.getDisplayName()).equalsIgnoreCase("Vissza")) {

            if (clickedItem.getType() == Material.ARROW) {
                player.openInventory(categoriesGui);
            }

            return;
        }

        // Takes the last lore line, strips colours and removes the prefix added by addIdToLore,
        // leaving only the number, so the prefix text here must match that method.
        String productIdText = ChatColor.stripColor(clickedItemMeta.getLore().get(clickedItemMeta.getLore().size() - 1)).replace("Termék ID: ", "");

        // Lore that does not end in a numeric id ends the click without any message.
        if (!Utils.isValidNumber(productIdText)) {
            return;
        }

        final int productId = Integer.valueOf(productIdText);
        final SuperProduct superProduct = DataStore.getProduct(productId);

        if (superProduct == null) {
            return;
        }

        // The menu is closed before the details are printed, so the chat lines are visible.
        player.closeInventory();
        player.sendMessage(ChatColor.DARK_GRAY + "+-");
        player.sendMessage(ChatColor.DARK_GRAY + "| " + ChatColor.GRAY + "Termék: " + ChatColor.RED + superProduct.getName());
        player.sendMessage(ChatColor.DARK_GRAY + "| " + ChatColor.GRAY + "Ára: " + ChatColor.RED + superProduct.getPrice() + " " + Settings.getCreditName());
        player.sendMessage(ChatColor.DARK_GRAY + "| " + ChatColor.GRAY + "Link: " + ChatColor.YELLOW + superProduct.getLink());
        player.sendMessage(ChatColor.DARK_GRAY + "| " + ChatColor.GRAY + "( A termék megtekintéséhez vagy megvásárlásához, kattints a linkre. )");
        player.sendMessage(ChatColor.DARK_GRAY + "+-");

    }

    // Appends the product id as the last lore line
    public static void addIdToLore(ItemStack is, Product product) {

        // The given stack's meta is changed, so callers pass a copy when the original must stay
        // unchanged.
        final ItemMeta im = is.getItemMeta();

        final List<String> lore;
        
        if (im.hasLore()) {
            lore = im.getLore();
        } else {
            lore = new ArrayList<String>();
        }

        // The empty line separates the id from existing lore; the id must stay the last line for
        // onProductsInventory to parse it.
        lore.add(""); // New line, we don't paste on same line.
        lore.add(ChatColor.DARK_GRAY + "Termék ID: " + product.getId());

        im.setLore(lore);
        is.setItemMeta(im);

    }

    // Get categories inventory
    public static Inventory getCategoriesGui() {
        return categoriesGui;
    }

}
