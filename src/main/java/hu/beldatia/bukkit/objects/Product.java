package hu.beldatia.bukkit.objects;

import hu.beldatia.common.objects.SuperProduct;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Alapértelmezett termék típus
 */
public class Product extends SuperProduct {
    
    /**
     * itemStack
     */
    private ItemStack itemStack;
    
    /**
     * GUI ikon
     */
    private Material guiMaterial;
    
    /**
     * Konstruktor
     */
    public Product(){
        // The icon defaults to CHEST, but itemStack stays null until setItemStack is called.
        // Callers must handle a null stack.
        this.guiMaterial = Material.CHEST;
    }
    
    /**
     * Visszaadja az itemStack-et
     * 
     * @return ItemStack
     */
    public ItemStack getItemStack(){
        return itemStack;
    }
    
    /**
     * Beállítja az itemStack-et
     * 
     * @param itemStack ItemStack
     */
    public void setItemStack(ItemStack itemStack){
        this.itemStack = itemStack;
    }
    
    /**
     * Visszaadja a GUI ikont
     * 
     * @return Material
     */
    public Material getGuiMaterial(){
        return guiMaterial;
    }
    
    /**
     * Beállítja a GUI ikont
     * 
     * @param guiMaterial Material
     */
    public void setGuiMaterial(Material guiMaterial){
        this.guiMaterial = guiMaterial;
    }
    
}
