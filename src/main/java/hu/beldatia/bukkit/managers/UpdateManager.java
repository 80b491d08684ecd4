/*
 * Checks once for a newer plugin release and downloads it into the server's update folder. The
 * constructor schedules checkUpdate asynchronously 100 ticks after creation. checkUpdate fetches
 * an XML document with version, link and auto_update_from elements through HttpQuery on a thread
 * pool and waits for the result.
 */
package hu.beldatia.bukkit.managers;

import hu.beldatia.bukkit.BukkitMain;
import hu.beldatia.common.AutoUpdater;
import hu.beldatia.common.DataStore;
import hu.beldatia.common.HttpQuery;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bukkit.Bukkit;
import org.bukkit.event.Listener;
import org.w3c.dom.Document;

public class UpdateManager implements Listener
{
	public UpdateManager()
	{
		Bukkit.getScheduler().runTaskLaterAsynchronously(BukkitMain.getPlugin(), new Runnable()
		{
			public void run()
			{
				checkUpdate();
			}
		}, 100L);
	}
	
	public void checkUpdate()
	{
		ExecutorService executor = Executors.newFixedThreadPool(10);
		Document xml = null;
		
		try
		{
			Future<Document> future = executor.submit(new HttpQuery("https://market.example/update/universal.xml", 10000));
			xml = future.get();
			
			if(xml==null)
			{
				LoggerManager.debugInfo("Frissítés ellenőrzése sikertelen");
				return;
			}
		
			double lastVersion = Double.valueOf(xml.getElementsByTagName("version").item(0).getTextContent());
			String link = xml.getElementsByTagName("link").item(0).getTextContent();
			String autoUpdateFrom = xml.getElementsByTagName("auto_update_from").item(0).getTextContent();
			
			// Versions are compared as doubles. A newer release is downloaded only when
			// auto_update_from is empty, contains "all", or contains the current version's
			// Double.toString form: current 1.5 matches "1.4,1.5". Otherwise nothing beyond a log
			// line happens.
			if(lastVersion > DataStore.getPluginVersion())
			{
				if(autoUpdateFrom==null || autoUpdateFrom.isEmpty()
						 || autoUpdateFrom.contains("all")
						 || autoUpdateFrom.contains(Double.toString(DataStore.getPluginVersion())))
				{
					// The target is the update folder under the parent of this plugin's data
					// folder.
					AutoUpdater.downloadUpdate(link, BukkitMain.getPlugin().getDataFolder().getParent() + "/" + Bukkit.getUpdateFolder());
				}
				else
				{
					LoggerManager.debugInfo("A plugin verziója nem megfelelő a frissítéshez");
				}
			}
			else
			{
				LoggerManager.info("Frissítés nem található");
			}
		}
		catch(ExecutionException exex)
		{
			exex.printStackTrace();
		}
		catch(InterruptedException inex)
		{
			inex.printStackTrace();
		}
		finally
		{
			executor.shutdown();
		}
	}
}
