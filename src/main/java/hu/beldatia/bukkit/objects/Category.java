package hu.beldatia.bukkit.objects;

import hu.beldatia.common.objects.SuperCategory;

import org.bukkit.Material;

/**
 * Alapértelmezett kategória típus
 */
public class Category extends SuperCategory {
    
    /**
     * GUI ikon
     */
    private Material guiMaterial;
    
    /**
     * Konstruktor
     */
    public Category(){
        // Every category starts with a CHEST icon, so the getter returns null only after an
        // explicit null set.
        this.guiMaterial = Material.CHEST;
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
