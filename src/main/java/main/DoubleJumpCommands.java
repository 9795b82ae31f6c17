/*
 * Handles the /doublejump command by branching on the first argument into help, toggle, reload,
 * getitem and modify, and reads or changes the shared state held by the main plugin object.
 * Toggling records the sender in togglecooldowns before calling toggleDoublejump, and a delayed
 * task removes that entry, so repeated toggles are rejected until the task runs. Modify changes
 * the in-memory config and then calls loadConfig, which writes it to disk. Reload re-reads
 * config.yml, resets both bypass flags from it, and reloads players.yml into the existing
 * playerscfg.
 */
package main;

import java.io.IOException;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class DoubleJumpCommands implements CommandExecutor {
	
	//Create a instance of the main class variable.
	private DoubleJump plugin;
	
	//Stores the main class instance.
	public DoubleJumpCommands(DoubleJump plugin) {
		this.plugin = plugin;
	}
	
	//Runs whenever the command is used.
	@SuppressWarnings("deprecation")
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		// Any other command name falls through to the final return false, which Bukkit treats as a
		// usage error.
		if(cmd.getName().equalsIgnoreCase("doublejump")) {
			
			//If the player uses the command without any arguments.
			if(args.length == 0) {
				sender.sendMessage(new String[] { "§6----------------------------------------------------------------", "§6Bukkit Dev Page: §7http://dev.bukkit.org/bukkit-plugins/doublejump-plus-plus/", "§6Author: §7" + plugin.getDescription().getAuthors(), "§6Version: §7" + plugin.getDescription().getVersion(), "§6/dj help - §7Shows commands!", "§6----------------------------------------------------------------"});
				return true;
			}
			
			//If the player uses the command with one to four arguments.
			if(args.length > 0 && args.length < 5) {
				
				//If the player uses the command with the argument "help".
				if(args[0].equalsIgnoreCase("help")) {
					// Help is shown only while the config's enabled flag is true; reload and
					// modify do not check this flag.
					if(plugin.getConfig().getBoolean("enabled")) {
						sender.sendMessage(new String[] { "§6----------------------------------------------------------------", "§6/dj help §8- §7 Shows help page!", "§6/dj toggle §8- §7Toggles doublejump for yourself!", "§6/dj reload §8- §7Reloads config!", "§6/dj getitem §8- §7Gives you the toggle item!", "§6----------------------------------------------------------------" });
					} else {
						sender.sendMessage("§6" + plugin.prefix + "§7The plugin is currently not enabled! Try again later!");
					}
					return true;
				}
				
				//If the player uses the command with the argument "toggle".
				else if(args[0].equalsIgnoreCase("toggle")) {
					
					if(plugin.getConfig().getBoolean("enabled")) {
					
						if(sender instanceof Player) {
							final Player p = (Player) sender;
							
							if(p.hasPermission("doublejump.toggle")) {
								
								//Only allow using the /dj toggle command every x seconds.
								if(plugin.togglecooldowns.containsKey(p.getName())) {
									// Time since the last toggle, in milliseconds, taken from the
									// value stored when the cooldown entry was created.
									long timedifference = System.currentTimeMillis() - plugin.togglecooldowns.get(p.getName());
									// Remaining wait in milliseconds. With togglecooldown 3.0 and
									// a toggle 1200 ms ago, this gives 3000 - 1200 = 1800.
									long difference = ((long) ((plugin.getConfig().getDouble("togglecooldown") * 1000) - timedifference));
									
									double differencedouble = ((double) difference / 1000);
									// Continuing the example, 1800 / 1000 = 1.8 becomes "1.8",
									// which splits into "1" and "8".
									String[] differencestrings = String.valueOf(differencedouble).split("\\.");
									// Keeps only the first digit after the point, so the value is
									// cut, not rounded: 1.85 is shown as 1.8.
									String behindpoint = differencestrings[1].substring(0, 1);
									
									p.sendMessage("§6" + plugin.prefix + " §7You have to wait §6" + differencestrings[0] + "." + behindpoint + "§7 seconds!");
									return true;
								}
								
								//Search for the player's name in the config file and proceed if found in the loop.
								for(String onlinepname : plugin.playerscfg.getKeys(false)) {
									if(onlinepname.equalsIgnoreCase(p.getName())) {
										
										
										//Add him to the cooldown
										plugin.togglecooldowns.put(p.getName(), System.currentTimeMillis());
										
										//Call the plugin's toggling method.
										plugin.toggleDoublejump(p);
										
										//Remove him after the set amount of time.
										Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {

											// The cooldown entry is removed after togglecooldown ×
											// 20 ticks, so 2.5 seconds gives 50 ticks; the cast
											// drops any fraction of a tick. The entry is added
											// even when toggleDoublejump refuses or fails.
											@Override
											public void run() {
												plugin.togglecooldowns.remove(p.getName());
											}
											
										}, (long) (plugin.getConfig().getDouble("togglecooldown") * 20));
										
										// Stops at the first matching key, so only one toggle and
										// one removal task run per command.
										break;
									}
								}
							} else {
								p.sendMessage("§6" + plugin.prefix + "§7You don't have the needed permission!");
							}
						} else {
							sender.sendMessage(plugin.prefix + "§4You can't use this command in console!");
						}
					} else {
						sender.sendMessage("§6" + plugin.prefix + "§7The plugin is currently not enabled! Try again later!");
					}
					return true;
				}
				
				//If the player uses the command with the argument "/doublejump reload.
				else if(args[0].equalsIgnoreCase("reload")) {
					if(sender.hasPermission("doublejump.reload")) {
						// Re-reads config.yml from disk, discarding unsaved in-memory changes.
						plugin.reloadConfig();
						
						//Refresh variables.
						if(plugin.getConfig().getBoolean("bypassnocheatplus")) { plugin.bypassnocheatplus = true; } else { plugin.bypassnocheatplus = false; }
						if(plugin.getConfig().getBoolean("bypassanticheat")) { plugin.bypassanticheat = true; } else { plugin.bypassanticheat = false; }
						
						sender.sendMessage("§6" + plugin.prefix + "§7Config reloaded!");
						try {
							// Replaces the in-memory player toggles with what players.yml holds on
							// disk. The success message has already been sent before this load,
							// even if it fails.
							plugin.playerscfg.load(plugin.players);
						} catch (IOException | InvalidConfigurationException e) {
							sender.sendMessage("§6" + plugin.prefix + " §4Could not reload players.yml!");
						}
					} else {
						sender.sendMessage("§6" + plugin.prefix + "§7You don't have the needed permission!");
					}
					return true;
				}
				
				//If the player uses the command with the argument "getitem".
				else if(args[0].equalsIgnoreCase("getitem")) {
					if(plugin.getConfig().getBoolean("enabled")) {
						if(sender instanceof Player) {
							Player p = (Player) sender;
							
							if(p.hasPermission("doublejump.getitem")) {
								
								//Check if the plugin's item is already in his inventory if so send an error message.
								for(ItemStack item : p.getInventory().getContents()) {
									// isSimilar ignores stack size, so any stack of the configured
									// item counts as already owned.
									if(item != null && item.isSimilar(plugin.item)) {
										p.sendMessage("§6" + plugin.prefix + "§7You already got the doublejump item!");
										return true;
									}
								}
								
								//Add the item to his inventory.
								p.getInventory().addItem(plugin.item);
							} else {
								p.sendMessage("§6" + plugin.prefix + "§7You don't have the needed permission!");
							}
						}
					} else {
						sender.sendMessage("§6" + plugin.prefix + "§7The plugin is currently not enabled! Try again later!");
					}
					return true;
				}
				
				//If the player uses the command with the argument "modify".
				else if(args[0].equalsIgnoreCase("modify")) {
					if(sender.hasPermission("doublejump.modify")) {
						
						// Needs exactly four arguments: modify, the action, the config path and
						// the value.
						if(args.length == 4) {
							
							// Only paths already in the config can be changed, so modify never
							// creates new keys.
							if(plugin.getConfig().contains(args[2])) {
								
								if(args[1].equalsIgnoreCase("set")) {
									// Booleans are checked first, and only true or false, in any
									// case, are accepted for them.
									if(plugin.getConfig().isBoolean(args[2])) {
										if(args[3].equalsIgnoreCase("true") || args[3].equalsIgnoreCase("false")) {
											plugin.getConfig().set(args[2], Boolean.valueOf(args[3]));
											
											// loadConfig saves the config, so the change is kept
											// on disk at once.
											plugin.loadConfig();
											sender.sendMessage("§6" + plugin.prefix + "§7Value for §6" + args[2] + " §7set to §6" + args[3] + "§7!");
										} else {
											sender.sendMessage("§6" + plugin.prefix + "§7You have to insert a boolean value(=§atrue §7or §cfalse§7)!");
										}
									} else if(plugin.getConfig().isInt(args[2]) || plugin.getConfig().isDouble(args[2]) || plugin.getConfig().isLong(args[2])) {
										try {
											// Every numeric key is stored back as a double, so an
											// integer value such as 3 set to "5" becomes 5.0.
											double d = Double.parseDouble(args[3]);
											plugin.getConfig().set(args[2], d);
											
											plugin.loadConfig();
											sender.sendMessage("§6" + plugin.prefix + "§7Value for §6" + args[2] + " §7set to §6" + args[3] + "§7!");
										} catch(NumberFormatException nfe) {
											sender.sendMessage("§6" + plugin.prefix + "§7You have to insert a number!");
										}
									} else if(plugin.getConfig().isString(args[2])) {
										// String values are stored as typed, with no further
										// checks.
										plugin.getConfig().set(args[2], args[3]);
										
										plugin.loadConfig();
										sender.sendMessage("§6" + plugin.prefix + "§7Value for §6" + args[2] + " §7set to §6" + args[3] + "§7!");
									} else {
										sender.sendMessage("§6" + plugin.prefix + "§7Your config isn't correct! You can't change this value!");
									}
								} else if(args[1].equalsIgnoreCase("add")) {
									if(plugin.getConfig().isList(args[2])) {
										
										// The list is read as strings, changed, and written back
										// as a whole.
										List<String> list = plugin.getConfig().getStringList(args[2]);
										if(!list.contains(args[3])) {
											list.add(args[3]);
											plugin.getConfig().set(args[2], list);
											
											plugin.loadConfig();
											sender.sendMessage("§6" + plugin.prefix + "§7Added §6" + args[3] + " §7to §6" + args[2] + "§7!");
										} else {
											sender.sendMessage("§6" + plugin.prefix + "§7List §6" + args[2] + " §7already contains §6" + args[3] + "§7!");
										}
									} else {
										sender.sendMessage("§6" + plugin.prefix + "§7You can only add values to lists!");
									}
								} else if(args[1].equalsIgnoreCase("remove")) {
									if(plugin.getConfig().isList(args[2])) {
										
										List<String> list = plugin.getConfig().getStringList(args[2]);
										if(list.contains(args[3])) {
											// Removes one matching occurrence by value; because
											// add refuses duplicates, a list built only with add
											// holds each value once.
											list.remove(args[3]);
											plugin.getConfig().set(args[2], list);
											
											plugin.loadConfig();
											sender.sendMessage("§6" + plugin.prefix + "§7Removed §6" + args[3] + " §7from §6" + args[2] + "§7!");
										} else {
											sender.sendMessage("§6" + plugin.prefix + "§7List §6" + args[2] + " §7 doesn't contain §6" + args[3] + "§7!");
										}
									} else {
										sender.sendMessage("§6" + plugin.prefix + "§7You can only remove values from lists!");
									}
								} else {
									sender.sendMessage("§6" + plugin.prefix + "§7/dj modify set/add/remove <path> <value>");
								}
								
							} else {
								sender.sendMessage("§6" + plugin.prefix + "§7This path doesn't exist!");
							}
						} else {
							sender.sendMessage("§6" + plugin.prefix + "§7/dj modify set/add/remove <path> <value>");
						}
					} else {
						sender.sendMessage("§6" + plugin.prefix + "§7You don't have the needed permission!");
					}
					return true;
				}
			} else {
				// Reached with five or more arguments; an unknown first argument with one to four
				// arguments falls out of the chain and returns true without a message.
				sender.sendMessage("§6/dj help");
				return true;
			}
		}
		return false;
	}
}
