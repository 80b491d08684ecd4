/*
 * Polls a remote endpoint on a repeating timer for pending purchases and turns each one into a
 * server command run on the main thread. The constructor stores the instance in a static field and
 * starts the timer. Each tick hops to an async task that fetches an XML document and compares its
 * last-update timestamp with the static lastDatabaseUpdate, to decide whether to restart the
 * settings scheduler and fire a products-updated event. It then walks the purchase entries. Ids
 * already cached only retry their callback; the rest return to the main thread as a
 * purchase-processing event, which onPurchaseProcessing checks before dispatching the command and
 * confirming it through CallbackManager.
 */
package hu.beldatia.bukkit.managers;

import hu.beldatia.bukkit.BukkitMain;
import hu.beldatia.bukkit.Settings;
import hu.beldatia.bukkit.events.MineMarketProductsUpdatedEvent;
import hu.beldatia.bukkit.events.MineMarketPurchaseProcessingEvent;
import hu.beldatia.common.HttpQuery;
import hu.beldatia.common.enums.RunAs;
import hu.beldatia.common.exceptions.UnsuccessfulCallbackException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.w3c.dom.Document;

public class PurchaseManager implements Listener
{
	/**
	 * Timestamp of the newest remote data seen, static so it survives a timer restart and is
	 * shared by every tick. It is null until the first successful fetch, and that fetch only
	 * records the value without firing an update event.
	 */
	private static Date lastDatabaseUpdate = null;
	private static PurchaseManager purchaseManager;
	/**
	 * Handle of the running repeating task, kept so initScheduler can cancel it before starting
	 * another.
	 */
	private BukkitTask task = null;
	
	public PurchaseManager()
	{
		purchaseManager = this;
		initScheduler();
	}
	
	/**
	 * Cancels any previous timer before starting a new one, so calling this again never leaves two
	 * timers running. The interval is multiplied by 20 ticks per second and used for both the
	 * first delay and the period: an interval of 30 gives 600 ticks.
	 */
	public void initScheduler()
	{
		if(task!=null)
		{
			LoggerManager.debugInfo("Vásárlás feldolgozó időzítő megszakítása, id: " + task.getTaskId());
			task.cancel();
			task = null;
		}
		
		task = new PurchaseProcessor().runTaskTimer(BukkitMain.getPlugin(), 20L * Settings.getPurchaseCheckInterval(),
																			20L * Settings.getPurchaseCheckInterval());
		LoggerManager.debugInfo("Vásárlás feldolgozó időzítő elindítva, id: " + task.getTaskId());
	}
	
	/**
	 * Runs on the main thread each tick but only schedules an async task, so the blocking HTTP
	 * wait never stalls the server thread.
	 */
	public class PurchaseProcessor extends BukkitRunnable
	{
		public void run()
		{
			Bukkit.getScheduler().runTaskAsynchronously(BukkitMain.getPlugin(), new Runnable()
			{			
				public void run()
				{
					ExecutorService executor = Executors.newFixedThreadPool(10);
					
					// No fetch is made while the secret key equals "-1"; otherwise the key is sent
					// as the query parameter.
					if(Settings.getSecretKey().equalsIgnoreCase("-1"))
					{
						LoggerManager.debugInfo("A vásárlások lekérése sikertelen, mert nincs titkos kulcs megadva");
						return;
					}
					
					if(BlacklistManager.isBlacklisted())
					{
						LoggerManager.debugInfo("A vásárlások lekérése sikertelen, mert a plugin ezen verziója nem használható");
						return;
					}
					
					Document xml = null;
					try
					{
						// Submits the query to the pool and blocks in future.get() until the
						// document arrives; 10000 is passed to HttpQuery together with the URL.
						Future<Document> future = executor.submit(new HttpQuery("https://market.example/get_purchase.php?do=" + Settings.getSecretKey(), 10000));
						xml = future.get();
						
						if(xml==null)
						{
							LoggerManager.warning("Vásárlások lekérése sikertelen");
							return;
						}
						
						// The pattern accepts unpadded year, month and day fields with a 24-hour
						// time; an unparsable value throws ParseException and ends this tick.
						Date tmpLastUpdate = new SimpleDateFormat("y-M-d HH:mm:ss").parse(xml.getElementsByTagName("last_update").item(0).getTextContent());
						
						if(lastDatabaseUpdate==null)
						{
							lastDatabaseUpdate = tmpLastUpdate;
						}
						
						// Only a strictly newer timestamp counts as an update. The settings
						// scheduler is restarted here on the async thread, while the event is
						// posted to the main thread so its listeners run there.
						if(tmpLastUpdate.compareTo(lastDatabaseUpdate) > 0)
						{
							lastDatabaseUpdate = tmpLastUpdate;
							Settings.getSettings().initScheduler();
							Bukkit.getScheduler().scheduleSyncDelayedTask(BukkitMain.getPlugin(), new Runnable()
							{
								public void run()
								{
									Bukkit.getPluginManager().callEvent(new MineMarketProductsUpdatedEvent(tmpLastUpdate));
								}
							});
						}
						
						// The error check comes after the timestamp check, so product updates are
						// still noticed when the server reports an error. The code is parsed as a
						// byte and only reported in debug mode.
						if(xml.getElementsByTagName("error").item(0)!=null)
						{
							byte errorCode = Byte.valueOf(xml.getElementsByTagName("error").item(0).getTextContent());
							
							if(Settings.isDebugMode()) HttpQuery.errorCodeGetPurchase(errorCode);

							return;
						}
					}
					catch(ExecutionException exex)
					{
						exex.printStackTrace();
						return;
					}
					catch(InterruptedException inex)
					{
						inex.printStackTrace();
						return;
					}
					catch (ParseException pe)
					{
						pe.printStackTrace();
						return;
					}
					finally
					{
						// Runs on every exit from the try block, including its early returns,
						// releasing the pool once the document is in hand or the fetch has failed.
						executor.shutdown();
					}
	
					int i = 0;
					// Entries are read by index: the i-th element of each tag name is taken as one
					// purchase, so every entry must carry each tag. The loop stops at the first
					// index without a command element.
					while(xml.getElementsByTagName("command").item(i)!=null)
					{
						// Removes the first slash, turning "/give" into "give", as dispatchCommand
						// takes the command without it.
						final String command = xml.getElementsByTagName("server").item(i).getTextContent().replaceFirst("/", "");
						final String id = xml.getElementsByTagName("id").item(i).getTextContent();
						final String playerName = xml.getElementsByTagName("username").item(i).getTextContent();			
						final Boolean requiredOnline = Boolean.valueOf(xml.getElementsByTagName("req_online").item(i).getTextContent());						
						final int requiredSlot = Integer.valueOf(xml.getElementsByTagName("inv_slot").item(i).getTextContent());
						final int tmpRunAs = Integer.valueOf(xml.getElementsByTagName("run_as").item(i).getTextContent());
				
						RunAs runAs;
						// Any run_as value other than 0 maps to PLAYER.
						if(tmpRunAs==0)
						{
							runAs = RunAs.CONSOLE;
						}
						else
						{
							runAs = RunAs.PLAYER;
						}
						
						// Incremented before the continue below, so a cached entry cannot make the
						// loop repeat the same index forever.
						i++;
						
						// Ids that CallbackManager reports as cached are only confirmed again and
						// skipped, so their command is not dispatched once more.
						if(CallbackManager.isCached(id))
						{
							try
							{	
								CallbackManager.callback(id);
							}
							catch(UnsuccessfulCallbackException e)
							{
								e.printStackTrace();
							}
							
							continue;
						}
						
						// Hands the purchase to the main thread as an event; onPurchaseProcessing
						// below does the actual dispatch.
						Bukkit.getScheduler().scheduleSyncDelayedTask(BukkitMain.getPlugin(), new Runnable()
						{
							public void run()
							{
								Bukkit.getPluginManager().callEvent(new MineMarketPurchaseProcessingEvent(id, command, playerName, requiredOnline, requiredSlot, runAs));
							}
						});						
					}
				}
			});
		}
	}
	
	/**
	 * Registered at LOWEST priority, which Bukkit calls first, and ignores events that are already
	 * cancelled. Every failed check just returns without calling back, so the purchase is not
	 * confirmed.
	 */
	@EventHandler(priority=EventPriority.LOWEST)
	public void onPurchaseProcessing(MineMarketPurchaseProcessingEvent event)
	{
		if(event.isCancelled()) return;
		
		LoggerManager.debugInfo(" - Vásárlás feldolgozás -");
		LoggerManager.debugInfo("[ID] " + event.getId());
		LoggerManager.debugInfo("[PLAYER] " + event.getPlayerName());
		LoggerManager.debugInfo("[COMMAND] " + event.getCommand());
		LoggerManager.debugInfo("[REQUIRED SLOT] " + event.getRequiredSlot());
		LoggerManager.debugInfo("[REQUIRED ONLINE] " + event.isRequiredOnline());
		LoggerManager.debugInfo("[RUN AS] " + event.getRunAs().name());
		LoggerManager.debugInfo(" --- ");
		
		// Exact-name lookup; p is null when no such player is online.
		Player p = Bukkit.getPlayerExact(event.getPlayerName());
		// When online presence is required, the player must be online and also logged in according
		// to DependenciesManager.
		if(event.isRequiredOnline())
		{
			if(p!=null)
			{
				if(p.isOnline()==false)
				{
					LoggerManager.debugInfo("A játékos nem elérhető");
					return;
				}
				else
				{
					if(DependenciesManager.isLoggedIn(event.getPlayerName())==false)
					{
						LoggerManager.debugInfo("A játékos még nincs bejelentkezve az AuthMe rendszer használatával");
						return;
					}
				}
			}
			else
			{
				LoggerManager.debugInfo("A játékos nem elérhető");
				return;
			}
		}
		
		// A slot check needs a player object; asking for slots while the player is absent is
		// logged as a product misconfiguration. Free slots are null or AIR stacks: with 3 free and
		// requiredSlot 4, the player is told to clear space and nothing runs.
		if(event.getRequiredSlot() > 0)
		{
			int freeSlot = 0;
			
			if(p==null)
			{
				LoggerManager.warning("Helytelen termék beállítás: Szükséges slotok száma: " + event.getRequiredSlot() + ", online szükséglet: " + event.isRequiredOnline());
				return;
			}
			
			for(ItemStack is: p.getInventory().getContents())
			{
				if(is==null || is.getType()==Material.AIR)
				{
					freeSlot++;
				}
			}
			
			if(event.getRequiredSlot() > freeSlot)
			{
				LoggerManager.debugInfo("A játékosnak nincs elegendő szabad helye (" + freeSlot + "), szükséges: " + event.getRequiredSlot());
				p.sendMessage(ChatColor.RED + "Szabadíts fel helyet, hogy a vásárolt termékedet megkaphasd");
				return;
			}
		}
		
		// Console runs need no player, but PLAYER runs need the player online even when
		// required-online is false.
		CommandSender sender;
		if(event.getRunAs()==RunAs.CONSOLE)
		{
			sender = Bukkit.getServer().getConsoleSender();
		}
		else
		{
			if(p==null)
			{
				LoggerManager.debugInfo("A játékos nem elérhető");
				return;
			}
			sender = p;
		}
		
		Bukkit.getServer().dispatchCommand(sender, event.getCommand());
		LoggerManager.debugInfo("Parancs végrehajtva: " + event.getCommand());
		
		LoggerManager.fileLog("Parancs végrehajtva: " + event.getCommand());
		
		// Confirmation happens only after dispatch; if it fails, the id is saved so that a later
		// poll confirms it through the cached path instead of running the command again.
		try
		{
			CallbackManager.callback(event.getId());
		}
		catch(UnsuccessfulCallbackException e)
		{
			e.printStackTrace();
			CallbackManager.saveId(event.getId());
		}
	}
	
	public static PurchaseManager getPurchaseManager()
	{
		return purchaseManager;
	}
}
