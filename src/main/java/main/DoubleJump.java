package main;

import fr.neatmonster.nocheatplus.checks.CheckType;
import fr.neatmonster.nocheatplus.hooks.NCPExemptionManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import net.gravitydevelopment.anticheat.api.AntiCheatAPI;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Effect;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin class. It holds the state shared with the command executor and the listener:
 * players.yml and its config, the toggle item, the cooldown and task maps, and the anti-cheat
 * bypass flags.
 */
public class DoubleJump extends JavaPlugin {
	
	//The instance of this class.
	private DoubleJump plugin;
	
	//The doublejump listener instance.
	private DoubleJumpEvents doublejumpevents;
	
	//The players.yml file and it's config.
	public File players = new File("plugins/DoubleJump/players.yml");
	/**
	 * Assigned only in onEnable, after players.yml is created. If that step throws, this stays
	 * null.
	 */
	public YamlConfiguration playerscfg;
	
	//The prefix of the plugin.
	public final String prefix = "[DoubleJump]";
	
	//The item that the players get with ==> /doublejump getitem
	public ItemStack item;
	/**
	 * The display name is set on this meta, and the meta is written back to the item with
	 * setItemMeta.
	 */
	public ItemMeta itemmeta; 
	
	//A list with players that toggled doublejump which adds the name to prevent spamming the command.
	public HashMap<String, Long> togglecooldowns = new HashMap<String, Long>();
	
	//For exemption reset tasks
	public HashMap<String, Integer> exptasks = new HashMap<String, Integer>();
	
	//These booleans control whether we bypass NoCheatPlus or AntiCheat.
	public boolean bypassnocheatplus = false;
	/**
	 * onEnable sets these to true only when the other plugin is installed and the config asks for
	 * it. /dj reload sets them from the config alone.
	 */
	public boolean bypassanticheat = false;
	
	//onEnable method.
	public void onEnable() {
		
		//Get the instance variable.
		this.plugin = this;
		
		//Load the config.
		this.loadConfig();
		
		//Try to create the players.yml file. If exception occurs log message in console.
		try {
			// createNewFile returns false and leaves the file alone if it already exists, so
			// stored player values are kept.
			players.createNewFile();
			playerscfg = YamlConfiguration.loadConfiguration(players);
		} catch (IOException e) {
			// This branch is reached before playerscfg is assigned.
			System.err.println(prefix + " §4Couldn't create players file! Make sure the plugin directory exists or contact the developer!");
		}
		
		//getCommands() which enables all commands
		this.getCommands();
		
		//Create and define the item for the /doublejump getitem command.
		item = new ItemStack(Material.getMaterial(getConfig().getInt("item.id")));
		itemmeta = item.getItemMeta();
		// '&' colour codes in the configured name are turned into section-sign codes.
		itemmeta.setDisplayName(ChatColor.translateAlternateColorCodes('&', getConfig().getString("item.displayname")));
		// The name only appears on the stack once the meta is set back on it.
		item.setItemMeta(itemmeta);
		
		//Define the listener instance.
		this.doublejumpevents = new DoubleJumpEvents(this);
		
		//Save default values for joined players. (aka default values for players.yml file)
		for(Player p : Bukkit.getOnlinePlayers()) {
			// addDefault never overwrites a stored value. Only players with no entry get true
			// written by saveFile.
			playerscfg.addDefault(p.getName(), true);
			if(!saveFile(players, playerscfg)) {
				System.err.println(prefix + " §4Couldn't save player data to file for player §7" + p.getName() + "§4!");
			}
		}
		//Check if NoCheatPlus and AntiCheat are installed and if configured to do so, bypass them.
		if(getServer().getPluginManager().getPlugin("NoCheatPlus") != null && plugin.getConfig().getBoolean("bypassnocheatplus")) { bypassnocheatplus = true; }
		if(getServer().getPluginManager().getPlugin("AntiCheat") != null && plugin.getConfig().getBoolean("bypassanticheat")) { bypassanticheat = true; }
	}
	
	//Copies the config defaults and saves the config.
	public void loadConfig() {
		//Create the config.
		getConfig().options().copyDefaults(true);
		// Writes missing keys from the bundled defaults into config.yml. /dj modify also calls
		// this after each change so the edit is saved.
		saveConfig();
	}
	
	//Saves a YamlConfiguration with its defaults to a file.
	public boolean saveFile(File file, YamlConfiguration filecfg) {
		// Turns values added with addDefault into real values, so they are written to the file.
		filecfg.options().copyDefaults(true);
		try {
			filecfg.save(file);
			return true;
		} catch (IOException e) {
			// A write failure returns false, and callers report it to the player.
			return false;
		}
	}
	
	//Registers the "DoubleJumpCommands" executor for the "/doublejump" command.
	public void getCommands() {
		DoubleJumpCommands exe = new DoubleJumpCommands(this);
		this.getCommand("doublejump").setExecutor(exe);
	}
	
	//Toggle the double ability for a player.
	public boolean toggleDoublejump(Player p) {
		
		//Don't allow this to use while player is in flight.
		if(p.isFlying()) {
			// Nothing is changed while flying.
			p.sendMessage("§6" + prefix + "§7You can't toggle doublejump while flying!");
			return false;
		}
		
		//Get the player's config value from the players.yml file.
		//If the value is true, which means that the player has the double jump enabled.
		if(playerscfg.getBoolean(p.getName())) {
			
			//Set the value to false, which means that the player will have the value false next time. 
			playerscfg.set(p.getName(), false);
			
			//Try to save the file.
			if(saveFile(players, playerscfg)) {
				
				//If the player isn't in creative or flying mode, set don't allow flying for player.
				if(!p.getGameMode().equals(GameMode.CREATIVE) && !p.isFlying()) {
					// Creative players keep flight allowed.
					p.setAllowFlight(false);
				}
				
				//Cancel the player's exp task and reset his exp.
				if(exptasks.containsKey(p.getName())) {
					// Cancels the repeating task by its stored id, then resets exp to 0.
					Bukkit.getScheduler().cancelTask(exptasks.get(p.getName()));
					exptasks.remove(p.getName());
					p.setExp(0);
				}
				
				p.sendMessage("§6" + prefix + "§7Toggled Doublejump to: §6false");
				return true;
			}
		//If the player doesn't have the doublejump enabled.
		} else {
			
			//Set the value to true, which means that the player will have the value true next time.
			playerscfg.set(p.getName(), true);
			
			//Try to save the file.
			if(saveFile(players, playerscfg)) {
				
				//If the player is in a doublejump world.
				if(getConfig().getStringList("worlds").contains(p.getWorld().getName())) {
					
					//If the player has the default permission.
					if(p.hasPermission("doublejump.use")) {
						
						//Allow flying for him.
						p.setAllowFlight(true);
					}
				}
				//Send the success message.
				p.sendMessage("§6" + prefix + "§7Toggled Doublejump to: §6true");
				// Enabling sets allowFlight only in a configured world with doublejump.use.
				// Otherwise only the stored value changes.
				return true;
			}
		}
		//At this moment something went wrong.
		p.sendMessage("§6" + prefix + "§7Couldn't toggle doublejump!");
		// Reached only when saveFile failed in either branch.
		return false;
	}
	
	//This runs a specific task for a specific player, which checks every 2 ticks whether the player is on the ground and an exemption removing task.
	public int runDoubleJumpTask(final Player p, final Effect effect, final Sound sound) {
		
		//----------------------------------------------- BYPASS NOCHEATPLUS ---------------------------------------------------------
		
		//If the plugin is configured to bypass NoCheatPlus or the player has the needed permission and NoCheatPlus is installed, then bypass that check.
		if(bypassnocheatplus || (p.hasPermission("doublejump.bypassncp") && getServer().getPluginManager().getPlugin("NoCheatPlus") != null)) {
			// Exempts when the global flag is set, or when the player has the bypass permission
			// and NoCheatPlus is installed. The exemption is removed on landing or, if configured,
			// after a delay, whichever comes first.
			NCPExemptionManager.exemptPermanently(p, CheckType.MOVING);
			
			//Only unexempt after X seconds if possible!
			if(getConfig().getLong("maxcheckexemptiontime") != 0) {
				// maxcheckexemptiontime is in seconds and is multiplied by 20 ticks: 3 gives 60
				// ticks. A value of 0 keeps the exemption until landing.
				Bukkit.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
	
					@Override
					public void run() {
						NCPExemptionManager.unexempt(p, CheckType.MOVING);
					}
					
				}, getConfig().getLong("maxcheckexemptiontime") * 20);
			}
		}
		
		//----------------------------------------------- BYPASS ANTICHEAT ---------------------------------------------------------
		
		//If the plugin is configured to bypass AntiCheat or the player has the needed permission and AntiCheat is installed, then bypass that check.
		if(bypassanticheat || (p.hasPermission("doublejump.bypassanticheat") && getServer().getPluginManager().getPlugin("AntiCheat") != null)) {
			// Same rule as for NoCheatPlus, applied to AntiCheat's FLY check.
			AntiCheatAPI.exemptPlayer(p, net.gravitydevelopment.anticheat.check.CheckType.FLY);
			
			//Only unexempt after X seconds if possible!
			if(getConfig().getLong("maxcheckexemptiontime") != 0) {
				Bukkit.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
	
					@Override
					public void run() {
						AntiCheatAPI.unexemptPlayer(p, net.gravitydevelopment.anticheat.check.CheckType.FLY);
					}
					
				}, getConfig().getLong("maxcheckexemptiontime") * 20);
			}
		}
		//Play the sound.
		if(sound != null) {
			// Volume 1, pitch 1.
			p.getWorld().playSound(p.getLocation(), sound, 1, 1);
		}
		//Add the player and current time to a HashMap if the plugin's mode is set to cooldown or power and, in cooldown mode, remove him from the HashMap after the cooldown was done.
		if(getConfig().getString("mode").equalsIgnoreCase("cooldown") || getConfig().getString("mode").equalsIgnoreCase("power")) {
			
			// Records the jump time in the listener's map. In power mode no removal is scheduled
			// here.
			this.doublejumpevents.cooldowntimers.put(p.getName(), System.currentTimeMillis());
			
			//Remove him after the set amount of time
			if(getConfig().getString("mode").equalsIgnoreCase("cooldown")) {
				// cooldown seconds times 20: 2 gives 40 ticks.
				Bukkit.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
	
					@Override
					public void run() {
						doublejumpevents.cooldowntimers.remove(p.getName());
					}
					
				}, getConfig().getLong("cooldown") * 20);
			}
		}
		
		//Create a new task for the player.
		return (Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {

			// Runs every 2 ticks from the first tick, so 10 times a second at 20 ticks per second.
			// The caller gets the task id back.
			@Override
			public void run() {
				//Play the effect every 2 ticks if a effect should be played.
				if(effect != null) {
					p.getWorld().playEffect(p.getLocation(), effect, 4);
				}
				
				//If the player touches the ground, then cancel this task and re-allow flying for him.
				if(p.isOnGround()) {
					
					//----------------------------------------------- BYPASS NOCHEATPLUS ---------------------------------------------------------
					
					//If the NoCheatPlus check was bypassed, then remove the exemption.
					if(bypassnocheatplus || (p.hasPermission("doublejump.bypassncp") && getServer().getPluginManager().getPlugin("NoCheatPlus") != null)) {
						// The condition is checked again at landing, so a permission change
						// mid-air changes whether unexempt runs.
						NCPExemptionManager.unexempt(p, CheckType.MOVING);
					}
					
					//----------------------------------------------- BYPASS ANTICHEAT ---------------------------------------------------------
					
					//If the AntiCheat check was bypassed, then remove the exemption.
					if(bypassanticheat || (p.hasPermission("doublejump.bypassanticheat") && getServer().getPluginManager().getPlugin("AntiCheat") != null)) {
						AntiCheatAPI.unexemptPlayer(p, net.gravitydevelopment.anticheat.check.CheckType.FLY);
					}
					
					//----------------------------------------------- ALLOW FLYING ---------------------------------------------------------
					
					//If the player's value in the players.yml is true and the plugin is enabled, then add him the allow-flight attribute.
					if(playerscfg.getBoolean(p.getName()) && getConfig().getBoolean("enabled")) {
						
					 /*
					  * IF:
					  * - the current world is in the config as a world where doublejump is enabled 
					  * - the player has the needed permission
					  * - the player is NOT in creative mode and NOT FLYING
						*/
						if(getConfig().getStringList("worlds").contains(p.getWorld().getName()) && p.hasPermission("doublejump.use")) {
							// Creative players are not touched.
							if(!p.getGameMode().equals(GameMode.CREATIVE) && !p.isFlying()) {
								p.setAllowFlight(true);
							}
						}
					}
					//------------------------------------------------------------------------------------------------------
					
					//Finally cancel the task, by getting the task id from the tasks HashMap in DoubleJumpEvents class.
					Bukkit.getScheduler().cancelTask(doublejumpevents.tasks.get(p.getName()));
					// Precondition: the listener must have stored this task's id in tasks under
					// the player's name before the first landing tick. Otherwise get returns null
					// and unboxing it fails.
					doublejumpevents.tasks.remove(p.getName());
				}
			}
			
		}, 0L, 2L));
	}
}
