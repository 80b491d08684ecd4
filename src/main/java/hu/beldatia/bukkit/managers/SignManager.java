/*
 * Keeps product signs in a YAML resource keyed by "world;x;y;z", each entry holding a product id
 * and the sign's line layout with placeholders. An admin creates one by writing "[MM]=<id>" on the
 * first line. The create handler checks the id against DataStore, writes the title, fills the
 * placeholders and stores the layout. updateSigns later re-renders every stored sign from current
 * product data and drops entries whose block is no longer a sign. The break and physics handlers
 * remove entries when a sign is destroyed or loses its support, and clicking a sign shows the
 * product to the player. The constructor sets the static config and instance, so it must run
 * before any static method is used.
 */
package hu.beldatia.bukkit.managers;

import hu.beldatia.bukkit.ResourceHandler;
import hu.beldatia.bukkit.Settings;
import hu.beldatia.common.DataStore;
import hu.beldatia.common.Permissions;
import hu.beldatia.common.Utils;
import hu.beldatia.common.objects.SuperProduct;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;

public class SignManager extends ResourceHandler implements Listener
{
	private static SignManager signManager;
	private static String signTitle = ChatColor.DARK_RED + "[MineMarket]";
	private static FileConfiguration config;
	
	public SignManager()
	{
		super("signs.yml");
		
		signManager = this;
		config = getResourceConfig();
	}
	
	/**
	 * The whole section is cleared first so keys from an earlier sign at the same spot do not
	 * survive; the file is saved immediately after.
	 */
	public static void saveSignLocation(String world, String x, String y, String z, String id, ArrayList<String> layout)
	{
		config.set(world + ";" + x + ";" + y + ";" + z, null);
		config.set(world + ";" + x + ";" + y + ";" + z + ".id", id);
		config.set(world + ";" + x + ";" + y + ";" + z + ".layout", null);
		config.set(world + ";" + x + ";" + y + ";" + z + ".layout", layout);
		
		signManager.save();
	}
	
	public static void removeSign(String world, String x, String y, String z)
	{
		config.set(world + ";" + x + ";" + y + ";" + z, null);
		signManager.save();
	}
	
	/**
	 * Existence test used by getId, which returns null for a position with no stored entry.
	 */
	public static boolean isValidSign(String world, String x, String y, String z)
	{
		if(config.getString(world + ";" + x + ";" + y + ";" + z)!=null)
		{
			return true;
		}
		
		return false;
	}
	
	public static String getId(String world, String x, String y, String z)
	{
		if(isValidSign(world, x, y, z))
		{
			return config.getString(world + ";" + x + ";" + y + ";" + z + ".id");
		}
		
		return null;
	}
	
	/**
	 * There is no existence check here: an unknown position yields the empty list from
	 * getStringList, which updateSigns treats as nothing to render.
	 */
	public static List<String> getLayout(String world, String x, String y, String z)
	{
		return config.getStringList(world + ";" + x + ";" + y + ";" + z + ".layout");
	}
	
	/**
	 * Both overloads build the key from block coordinates in the same order as at creation, so the
	 * removed key matches the saved one.
	 */
	public static void removeSignFromConfig(Sign sign)
	{
		String world = sign.getBlock().getWorld().getName();
		String x = String.valueOf(sign.getX());
		String y = String.valueOf(sign.getY());
		String z = String.valueOf(sign.getZ());
		
		removeSign(world, x, y, z);
	}
	
	public static void removeSignFromConfig(Block block)
	{
		String world = block.getWorld().getName();
		String x = String.valueOf(block.getX());
		String y = String.valueOf(block.getY());
		String z = String.valueOf(block.getZ());
		
		removeSign(world, x, y, z);
	}
	
	/**
	 * Splits each key on ';' into world, x, y and z. The integer strings parse to the doubles of a
	 * Location, so the lookup lands on the same block. Entries with a non-numeric id are skipped,
	 * and an entry whose block is no longer a sign is removed.
	 */
	public static void updateSigns()
	{
		for(String currentSign: config.getKeys(false))
		{
			String[] coordinates = currentSign.split(";");
			String id = getId(coordinates[0], coordinates[1], coordinates[2], coordinates[3]);
			
			Location loc = new Location(Bukkit.getServer().getWorld(coordinates[0]), Double.valueOf(coordinates[1]), Double.valueOf(coordinates[2]), Double.valueOf(coordinates[3]));
			
			if(!Utils.isValidNumber(id)) continue;
			
			Block block = Bukkit.getWorld(coordinates[0]).getBlockAt(loc);
			
			if(block.getType()!=Material.WALL_SIGN && block.getType()!=Material.SIGN_POST)
			{
				removeSignFromConfig(block);
				continue;
			}
			
			Sign sign = (Sign)block.getState();
			ArrayList<String> layout = new ArrayList<String>(getLayout(coordinates[0], coordinates[1], coordinates[2], coordinates[3]));
			
			// An empty layout, or a product id that DataStore no longer returns, leaves the sign
			// as it is.
			if(layout.size()>0)
			{
				SuperProduct superProduct = DataStore.getProduct(Integer.valueOf(id));
				
				if(superProduct!=null)
				{
					for(int i=0; i<layout.size(); i++)
					{
						String currentLine = layout.get(i);
						
						currentLine = ChatColor.translateAlternateColorCodes('&', currentLine.replaceAll("%id", String.valueOf(superProduct.getId())));
						currentLine = ChatColor.translateAlternateColorCodes('&', currentLine.replace("%nev", superProduct.getName()));
						currentLine = ChatColor.translateAlternateColorCodes('&', currentLine.replaceAll("%ar", String.valueOf(superProduct.getPrice())));
						currentLine = ChatColor.translateAlternateColorCodes('&', currentLine.replace("%knev", Settings.getCreditName()));
						
						sign.setLine(i+1, currentLine);
					}
					
					// Writes the edited state back to the block in the world; setLine alone only
					// changes the snapshot.
					sign.update();
				}
			}
		}
	}
	
	@EventHandler
	public void onSignCreate(SignChangeEvent event)
	{
		Player player = event.getPlayer();
		
		// Only signs whose first line starts with [MM]= after colour stripping are handled; other
		// signs pass through untouched.
		if(!ChatColor.stripColor(event.getLine(0)).startsWith("[MM]=")) return;
		
		// Requires both op status and the admin permission; otherwise the sign is broken and
		// dropped.
		if(player.isOp() && player.hasPermission(Permissions.getAdminPerm()))
		{
			String id = ChatColor.stripColor(event.getLine(0)).replace("[MM]=", "");
			ArrayList<String> layout = new ArrayList<String>();
			
			if(!Utils.isValidNumber(id))
			{
				player.sendMessage(ChatColor.YELLOW + "Nem megfelelő termék ID");
				return;
			}
			
			SuperProduct superProduct = DataStore.getProduct(Integer.valueOf(id));
			if(superProduct!=null)
			{
				event.setLine(0, signTitle);
				
				if(ChatColor.stripColor(event.getLine(1)).equalsIgnoreCase("") && ChatColor.stripColor(event.getLine(2)).equalsIgnoreCase("") && ChatColor.stripColor(event.getLine(3)).equalsIgnoreCase(""))
				{
					layout.add("&1&l%nev");
					layout.add("&l%ar");
					layout.add("&l%knev");
					
					event.setLine(1, "§1§l" + superProduct.getName());
					event.setLine(2, "§l" + superProduct.getPrice());
					event.setLine(3, "§l" + Settings.getCreditName());
				}
				else
				{
					// Starts at 1 so the title line is neither stored nor overwritten. With a
					// price of 200, "Price: %ar" shows "Price: 200" but is stored as "Price: %ar"
					// for later updates.
					for(int i=1; i<event.getLines().length; i++)
					{
						String currentLine = event.getLines()[i];
						
						layout.add(currentLine);
						
						currentLine = currentLine.replaceAll("%id", String.valueOf(superProduct.getId()));
						currentLine = currentLine.replace("%nev", superProduct.getName());
						currentLine = currentLine.replaceAll("%ar", String.valueOf(superProduct.getPrice()));
						currentLine = currentLine.replace("%knev", Settings.getCreditName());
						
						event.setLine(i, currentLine);
					}
				}
				
				String world = event.getBlock().getWorld().getName();
				String x = String.valueOf(event.getBlock().getX());
				String y = String.valueOf(event.getBlock().getY());
				String z = String.valueOf(event.getBlock().getZ());
				
				saveSignLocation(world, x, y, z, id, layout);
			}
			else
			{
				// An unknown product id breaks the sign, so no sign without a stored entry stays
				// in the world.
				event.getBlock().breakNaturally();
				player.sendMessage(ChatColor.YELLOW + "Nem található ilyen azonosítóval termék az adatbázisban. " +
													   "Kérlek ellenőrizd a termék ID-t.");
			}
		}
		else
		{
			event.getBlock().breakNaturally();
			player.sendMessage(ChatColor.YELLOW + "Nincs elegendő jogosultságod MineMarket tábla létrehozásához");
			return;
		}
	}
	
	/**
	 * Only managed signs are guarded: non-admins have the break cancelled, while an admin's break
	 * removes the stored entry.
	 */
	@EventHandler
	public void onSignDestroy(BlockBreakEvent event)
	{
		Block block = event.getBlock();
		
		if(block.getType()!=Material.WALL_SIGN && block.getType()!=Material.SIGN_POST) return;
		
		Sign sign = (Sign)block.getState();
		
		if(!sign.getLine(0).contains(signTitle)) return;
		
		Player player = event.getPlayer();
			
		if(player.isOp() && player.hasPermission(Permissions.getAdminPerm()))
		{
			removeSignFromConfig(sign);
		}
		else
		{
			event.setCancelled(true);
			player.sendMessage(ChatColor.YELLOW + "Nincs elegendő jogosultságod a tábla megsemmisítéséhez");
			return;
		}
	}
	
	/**
	 * Physics events fire on neighbour changes, so the entry is dropped only when the block the
	 * sign is attached to has become air.
	 */
	@EventHandler
	public void onSignDestroyPhysics(BlockPhysicsEvent event)
	{
		Block block = event.getBlock();
		
		if(block.getType()!=Material.WALL_SIGN && block.getType()!=Material.SIGN_POST) return;
		
		Sign sign = (Sign)block.getState();
		
		if(!sign.getLine(0).contains(signTitle)) return;
		
		// The material data gives the face the sign is attached to, for both wall and standing
		// signs.
		org.bukkit.material.Sign signMaterial = (org.bukkit.material.Sign)block.getState().getData();
		
 		Block attachedBlock = block.getRelative(signMaterial.getAttachedFace());
 		
 		if(attachedBlock.getType()==Material.AIR)
 		{
 			removeSignFromConfig(sign);
 		}
	}
	
	/**
	 * Any interaction with a managed sign prints the product card. The id comes from the stored
	 * entry, not from the sign text.
	 */
	@EventHandler
	public void onSignInteract(PlayerInteractEvent event)
	{
		Player player = event.getPlayer();
		
		if(!event.hasBlock()) return;
		
		if(event.getClickedBlock().getType()!=Material.WALL_SIGN && event.getClickedBlock().getType()!=Material.SIGN_POST) return;
		
		Sign sign = (Sign)event.getClickedBlock().getState();
		
		if(!sign.getLine(0).contains(signTitle)) return;
		
		String world = sign.getBlock().getWorld().getName();
		String x = String.valueOf(sign.getBlock().getX());
		String y = String.valueOf(sign.getBlock().getY());
		String z = String.valueOf(sign.getBlock().getZ());
		String id = getId(world, x, y, z);
		
		if(!Utils.isValidNumber(id)) return;
		
		SuperProduct product = DataStore.getProduct(Integer.valueOf(id));
		if(product!=null)
		{
			player.closeInventory();
			
			player.sendMessage(ChatColor.DARK_GRAY + "+-");
			player.sendMessage(ChatColor.DARK_GRAY + "| " + ChatColor.GRAY + "Termék: " + ChatColor.RED + product.getName());
			player.sendMessage(ChatColor.DARK_GRAY + "| " + ChatColor.GRAY + "Ára: " + ChatColor.RED + product.getPrice() + " " + Settings.getCreditName());
			player.sendMessage(ChatColor.DARK_GRAY + "| " + ChatColor.GRAY + "Link: " + ChatColor.YELLOW + ChatColor.UNDERLINE + product.getLink());
			player.sendMessage(ChatColor.DARK_GRAY + "| " + ChatColor.GRAY + "( A termék megtekintéséhez " +
													"vagy megvásárlásához, kattints a linkre. )");
			player.sendMessage(ChatColor.DARK_GRAY + "+-");
		}
	}
}
