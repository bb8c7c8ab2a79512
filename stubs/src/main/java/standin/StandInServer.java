/*
 * Stand-in for a Paper 1.21 server, or a Folia one when Folia's marker class is on the classpath. It is not a
 * game: no AI, no physics, no network, no chunk generation. It loads plugins from their plugin.yml, hands them
 * events, runs their tasks on the tick and their commands from the console. What gameplay would do (a spawner
 * spawning, a mob picking something up, a mob despawning) is done by its caller, through the API and events.
 */
package standin;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.PluginCommandYamlParser;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer implements Server, PluginManager {

    private static final Logger LOGGER = Logger.getLogger("Server");

    final Scheduler scheduler = new Scheduler();
    private final File directory;
    private final boolean folia = hasClass("io.papermc.paper.threadedregions.RegionizedServer");
    // The one region's thread: the one that made the server and ticks it.
    private final Thread thread = Thread.currentThread();
    private final List<World> worlds = new ArrayList<>();
    private final List<Player> players = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final ConsoleCommandSender console = new Console();

    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler annotation) {
    }

    /**
     * Plugins keep their data in directory/plugins/name; the server becomes Bukkit's.
     */
    public StandInServer(File directory) {
        this.directory = directory;
        Bukkit.setServer(this);
    }

    private static boolean hasClass(String name) {
        try {
            Class.forName(name, false, StandInServer.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException absent) {
            return false;
        }
    }

    /**
     * Loads every jar in plugins/ of the working directory, then ticks 20 times a second and runs each console
     * line as a command until "stop" or the end of input.
     */
    public static void main(String[] args) throws InterruptedException {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        StandInServer server = new StandInServer(new File("."));
        server.createWorld();
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try {
                server.load(new URLClassLoader(new URL[]{jar.toURI().toURL()}, StandInServer.class.getClassLoader()));
            } catch (IOException | ReflectiveOperationException | RuntimeException e) {
                LOGGER.log(Level.SEVERE, "Could not load " + jar, e);
            }
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // the end of input stops the server as well
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        LOGGER.info("Done (" + (server.folia ? "Folia" : "Paper") + ")! Type a command, or stop");
        while (true) {
            long next = System.nanoTime() + 50_000_000L;
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                line = line.strip().replaceFirst("^/", "");
                if (line.equals("stop")) {
                    server.shutdown();
                    return;
                }
                if (!line.isEmpty() && !server.dispatchCommand(server.console, line)) {
                    server.console.sendMessage("Unknown command: " + line);
                }
            }
            server.tick();
            Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000L));
        }
    }

    /**
     * Loads the plugin whose plugin.yml the class loader holds, registers its commands and enables it.
     */
    public JavaPlugin load(ClassLoader loader) throws IOException, ReflectiveOperationException {
        JavaPlugin plugin = JavaPluginLoader.loadPlugin(loader, new File(directory, "plugins"));
        for (Command command : PluginCommandYamlParser.parse(plugin)) {
            commands.put(command.getName(), (PluginCommand) command);
        }
        plugins.add(plugin);
        enablePlugin(plugin);
        return plugin;
    }

    public void shutdown() {
        for (JavaPlugin plugin : plugins) {
            disablePlugin(plugin);
        }
    }

    public void tick() {
        scheduler.tick();
    }

    public World createWorld() {
        World world = new StandInWorld(this);
        worlds.add(world);
        return world;
    }

    public Player join(Location location) {
        Player player = ((StandInWorld) location.getWorld()).add(new StandInEntity.PlayerEntity(location));
        players.add(player);
        callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        callEvent(new PlayerQuitEvent(player));
        players.remove(player);
        player.remove();
    }

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        return "stand-in (MC: 1.21)";
    }

    /**
     * The stand-in has no network, so no account is checked.
     */
    @Override
    public boolean getOnlineMode() {
        return false;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(players);
    }

    @Override
    public List<World> getWorlds() {
        return Collections.unmodifiableList(worlds);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        if (folia) {
            throw new UnsupportedOperationException("Folia has no Bukkit scheduler");
        }
        return scheduler;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return scheduler.global;
    }

    @Override
    public boolean isOwnedByCurrentRegion(World world, int chunkX, int chunkZ) {
        return Thread.currentThread() == thread;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    /**
     * The first word names the command; false when no plugin declared it.
     */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            return false;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(plugin, listener, method, annotation));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.annotation().priority()));
    }

    /**
     * Hands the event to each handler that takes it, in priority order; a handler's failure is logged.
     */
    @Override
    public void callEvent(Event event) {
        for (Handler handler : List.copyOf(handlers)) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)
                    || handler.annotation().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                LOGGER.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to "
                        + handler.plugin().getName(), e);
            }
        }
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        JavaPluginLoader.enablePlugin((JavaPlugin) plugin);
    }

    /**
     * Calls onDisable, cancels the plugin's Bukkit and global region tasks and drops its handlers.
     */
    @Override
    public void disablePlugin(Plugin plugin) {
        JavaPluginLoader.disablePlugin((JavaPlugin) plugin);
        scheduler.cancelTasks(plugin);
        scheduler.global.cancelTasks(plugin);
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }

    /**
     * Prints what it is sent, without colour codes.
     */
    private static final class Console implements ConsoleCommandSender {

        @Override
        public void sendMessage(String message) {
            System.out.println(message.replaceAll("\u00A7.", ""));
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    }
}
