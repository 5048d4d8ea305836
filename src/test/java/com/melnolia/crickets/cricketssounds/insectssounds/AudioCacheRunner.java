package com.melnolia.crickets.cricketssounds.insectssounds;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for AudioCacheService under Robolectric: it makes the service, hands it
 * commands, starts each service that the code asks Android to start, destroys a started service
 * once it has stopped itself, idles the main looper, records (and on the command line prints)
 * every local broadcast, and returns when nothing is pending.
 *
 * From the command line: mvn -q test -Dtest=AudioCacheRunner -Dcommands="START; DOWNLOAD FROM_URI=..."
 * Each command is an action of AudioCache.action and its extras as NAME=value (true and false
 * are booleans).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheRunner {

  static final String PACKAGE = "com.melnolia.crickets.cricketssounds.insectssounds";
  private static final String BROADCASTS =
          "AudioCache:STATUS_CHANGE,ALREADY_IN_CACHE,DOWNLOADING,DOWNLOADED,DELETED,ERROR,LOADED,CANCELLED,SAVED;"
          + "FileDownloader:DOWNLOADING,PROGRESS,DOWNLOADED,ERROR,CANCELLED;"
          + "AudioCacheSaver:SAVED,ERROR,CANCELLED;"
          + "AudioCacheLoader:LOADED,FILE_NOT_FOUND,ERROR,CANCELLED;"
          + "AudioCacheUpdater:SAVED,ERROR,CANCELLED";
  private static final long TIMEOUT_MS = 60000;

  final Application app = RuntimeEnvironment.getApplication();
  final List<Intent> broadcasts = new ArrayList<>();
  private final ServiceController<AudioCacheService> main =
          Robolectric.buildService(AudioCacheService.class);
  private final Map<String, ServiceController<? extends Service>> started = new HashMap<>();
  private final Map<String, Integer> lastStartIds = new HashMap<>();
  private final AtomicInteger runningTasks = new AtomicInteger();
  private int startId;
  private boolean created;
  private boolean print;

  {
    // Each runner stands for a new process: what a process keeps in static fields starts empty.
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
    // AsyncTasks run on threads of the runner's, so that it knows when they are done.
    ShadowPausedAsyncTask.overrideExecutor(task -> {
      runningTasks.incrementAndGet();
      new Thread(() -> {
        try {
          task.run();
        } finally {
          runningTasks.decrementAndGet();
        }
      }).start();
    });
  }

  @Test
  public void runCommandLine() {
    print = true;
    for(String command : System.getProperty("commands", "START").split(";")) {
      if(command.trim().length() > 0) command(command.trim());
    }
  }

  AudioCacheService service() {
    if(!created) {
      created = true;
      main.create();
      BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          broadcasts.add(intent);
          log(describe(intent));
        }
      };
      IntentFilter filter = new IntentFilter();
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      for(String group : BROADCASTS.split(";")) {
        String[] parts = group.split(":");
        for(String name : parts[1].split(",")) {
          filter.addAction(PACKAGE + "." + parts[0] + ".broadcast." + name);
        }
      }
      LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
      NotificationManager notifications =
              (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
      for(NotificationChannel channel : notifications.getNotificationChannels()) {
        log("created AudioCacheService; notification channel " + channel.getId());
      }
    }
    return main.get();
  }

  IBinder bind() {
    return service().onBind(new Intent(app, AudioCacheService.class));
  }

  /**
   * Hands the service one command, "ACTION NAME=value ...", and settles.
   */
  void command(String command) {
    String[] words = command.split("\\s+");
    Intent intent = new Intent(app, AudioCacheService.class)
            .setAction(PACKAGE + ".AudioCache.action." + words[0]);
    for(int i = 1; i < words.length; i++) {
      String name = words[i].substring(0, words[i].indexOf('='));
      String value = words[i].substring(name.length() + 1);
      if(value.equals("true") || value.equals("false")) {
        intent.putExtra(PACKAGE + ".extra." + name, Boolean.parseBoolean(value));
      } else {
        intent.putExtra(PACKAGE + ".extra." + name, value);
      }
    }
    log("> " + command);
    start(intent);
    settle();
    ShadowService shadow = shadowOf(main.get());
    log("foreground: " + (shadow.getLastForegroundNotification() != null && !shadow.isForegroundStopped()));
  }

  private void log(String line) {
    if(print) System.out.println(line);
  }

  /**
   * Runs what is pending until nothing is: main looper messages, started services, their worker
   * threads and AsyncTasks.
   */
  void settle() {
    long deadline = System.currentTimeMillis() + TIMEOUT_MS;
    while(true) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent next = shadowOf(app).getNextStartedService();
      if(next != null) {
        start(next);
        continue;
      }
      // A started service is pending until it is destroyed; the loop goes round once more after.
      boolean busy = runningTasks.get() > 0 || !started.isEmpty();
      for(String name : new ArrayList<>(started.keySet())) {
        ServiceController<? extends Service> controller = started.get(name);
        if(shadowOf(controller.get()).getStopSelfId() == lastStartIds.get(name)) {
          // Android destroys a started service once it stops itself with its last start id.
          controller.destroy();
          started.remove(name);
          log(name.substring(PACKAGE.length() + 1) + " stopped");
        }
      }
      if(!busy && shadowOf(Looper.getMainLooper()).isIdle()) return;
      if(System.currentTimeMillis() > deadline) throw new AssertionError("Still pending: " + started.keySet());
      try {
        Thread.sleep(10);
      } catch(InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  private void start(Intent intent) {
    String name = intent.getComponent().getClassName();
    if(name.equals(AudioCacheService.class.getName())) {
      service();
      main.withIntent(intent).startCommand(0, ++startId);
      return;
    }
    ServiceController<? extends Service> controller = started.get(name);
    if(controller == null) {
      try {
        controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent);
      } catch(ClassNotFoundException e) {
        throw new AssertionError(e);
      }
      controller.create();
      started.put(name, controller);
      log(name.substring(PACKAGE.length() + 1) + " started");
    }
    lastStartIds.put(name, ++startId);
    controller.withIntent(intent).startCommand(0, startId);
  }

  /**
   * The broadcasts whose action ends with the given text, such as "FileDownloader.broadcast.ERROR".
   */
  List<Intent> received(String action) {
    List<Intent> found = new ArrayList<>();
    for(Intent intent : broadcasts) {
      if(intent.getAction().endsWith("." + action)) found.add(intent);
    }
    return found;
  }

  static String describe(Intent intent) {
    StringBuilder text = new StringBuilder(intent.getAction().substring(PACKAGE.length() + 1));
    if(intent.getExtras() != null) {
      for(String key : new TreeSet<>(intent.getExtras().keySet())) {
        text.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=')
                .append(intent.getExtras().get(key));
      }
    }
    return text.toString();
  }
}
