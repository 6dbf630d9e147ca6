/*
 * Caches projects by key, each with the requestors holding it, and opens a project through the
 * subclass's openProject on its first request. releaseProject drops one requestor. If auto-close
 * is on and none remain, it closes the project at once or schedules the close on a daemon timer,
 * and a later getProject cancels that pending close. The fair ReentrantLock serializes getProject
 * and the drop methods, and the object monitor guards the map, timer and settings. Drop methods
 * poll until a project is idle, up to a retry limit, then close it anyway.
 */
package com.zenvavio.transformer.configfiles;

import com.zenvavio.transformer.plugin.IProjectProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses should implement the abstract openProject method and provide a more
 * specific method to get the project.
 */
public abstract class TransformerProjectManager implements IProjectProvider {

  protected Logger getLogger() {
    return LoggerFactory.getLogger(getClass());
  }

  /**
   * The fair lock is always taken before the monitor, the same order as the drop methods, so a
   * drop in progress holds off new requests. If openProject throws, nothing is cached.
   * MissingContainerException is rethrown as NoSuchProjectException.
   */
  public final Project getProject(String key, Object requestor) throws ConfigFileStructureException, InterruptedException, NoSuchProjectException {
    _getProjectLock.lockInterruptibly();
    try {
      synchronized(this) {
        CachedProject cp = _projectMap.get(key);
        if (cp == null) {
          cp = new CachedProject();
          // Opening runs while holding the monitor, so a slow open blocks release and every other
          // synchronized call until it returns.
          // The environment must be resolved before openProject builds the project properties.
          TransformerEnv.initialize();
          cp._project = openProject(key);
          _projectMap.put(key, cp);
        } else {
          // Reusing a cached project cancels any delayed close started by an earlier release.
          cancelDelayTimer(cp);
        }
        // Requestors are kept in a list, so adding the same requestor twice needs two releases
        // before the project counts as idle.
        cp._requestors.add(requestor);
        return cp._project;
      }
    } catch (MissingContainerException e) {
      String msg = "Cannot open project " + key + " : " + e.getMessage();
      throw new NoSuchProjectException(msg);
    } finally {
      _getProjectLock.unlock();
    }
  }

  /**
   * An unknown key or requestor changes nothing. With autoClose on and a 5-second delay, the last
   * release schedules the close for 5000 ms later.
   */
  public synchronized void releaseProject(String key, Object requestor) {
    CachedProject cp = _projectMap.get(key);
    if (cp == null) {
      return;
    }
    cp._requestors.remove(requestor);
    if (_autoClose && cp._requestors.isEmpty()) {
      if (_autoCloseDelayTime > 0L) {
        // The task is stored so that getProject or an immediate close can cancel it.
        cp._delayedTask = startDelayTimer(key);
      } else {
        closeTheDamnedProject(key);
      }
    }
  }

  /**
   * Closes every cached project with no requestors, whatever autoClose is. Keys are copied first
   * because each close removes its entry from the map during the loop.
   */
  public synchronized void closeIdleProjects() {
    List<String> keys = new ArrayList<String>(_projectMap.keySet());
    for (String key : keys) {
      CachedProject cp = _projectMap.get(key);
      if (cp._requestors.isEmpty()) {
        closeTheDamnedProject(key);
      }
    }
  }

  public final void dropProjectWhenIdle(String projectKey) throws InterruptedException {
    _getProjectLock.lockInterruptibly();
    try {
      // Holding the fair lock while waiting stops any getProject call, for any key, until the drop
      // finishes; releases still get through because they need only the monitor.
      doDropProjectWhenIdle(projectKey);
    } finally {
      _getProjectLock.unlock();
    }
  }

  public final void dropAllProjectsWhenIdle() throws InterruptedException {
    _getProjectLock.lockInterruptibly();
    try {
      Set<String> keys;
      // Keys are snapshotted under the monitor, and the loop then runs without it so releases can
      // make projects idle.
      synchronized(this) {
        keys = new HashSet<String>();
        keys.addAll(_projectMap.keySet());
      }
      for (String key : keys) {
        doDropProjectWhenIdle(key);
      }
    } finally {
      _getProjectLock.unlock();
    }
  }

  public synchronized void setAutoClose(boolean autoClose) {
    _autoClose = autoClose;
    if (_autoClose) {
      // Turning auto-close on also closes projects that are already idle.
      closeIdleProjects();
    }
  }

  public synchronized boolean getAutoClose() {
    return _autoClose;
  }

  public synchronized void setAutoCloseDelay(int seconds) {
    // Zero or a negative delay makes the last release close the project immediately.
    _autoCloseDelayTime = 1000 * seconds;
  }

  public synchronized int getAutoCloseDelay() {
    // Integer division truncates, so 2500 ms reads back as 2 seconds.
    return (int)(_autoCloseDelayTime / 1000L);
  }

  public synchronized void setWaitForIdleProjectRetryLimit(int limit) {
    _waitForIdleRetryLimit = limit;
  }

  public synchronized int getWaitForIdleProjectRetryLimit() {
    return _waitForIdleRetryLimit;
  }

  public synchronized void setWaitForIdleProjectSleepTime(long sleepTime) {
    _waitForIdleSleepTime = sleepTime;
  }

  public synchronized long getWaitForIdleProjectSleepTime() {
    return _waitForIdleSleepTime;
  }

  protected abstract Project openProject(String projectKey) throws ConfigFileStructureException, NoSuchProjectException, InterruptedException;

  protected synchronized Set<String> getProjectKeysFromCache() {
    // Returns a read-only view that tracks later changes to the map.
    return Collections.unmodifiableSet(_projectMap.keySet());
  }

  protected synchronized Project getProjectFromCache(String projectKey) {
    CachedProject cp = _projectMap.get(projectKey);
    return (cp == null)? null : cp._project;
  }

  protected synchronized boolean isProjectInUse(String projectKey) {
    CachedProject cp = _projectMap.get(projectKey);
    return ((cp != null) && !cp._requestors.isEmpty());
  }

  /**
   * Override point for subclasses; runs while the monitor is held.
   */
  protected void closeCachedProject(Project project) {
    project.close();
  }
  
  /**
   * Each check takes the monitor, but sleeping does not, so releases can happen between checks.
   * With the defaults this makes at most 60 sleeps of 1000 ms, about 60 s, and then the project is
   * closed even if it is still in use.
   */
  private void doDropProjectWhenIdle(String projectKey) throws InterruptedException {
    int retries = 0;
    while (isProjectInUse(projectKey) && (retries++ < getWaitForIdleProjectRetryLimit())) {
      Thread.sleep(getWaitForIdleProjectSleepTime());
    }
    synchronized(this) {
      CachedProject cp = _projectMap.get(projectKey);
      if (cp == null) {
        return;
      }
      if (!cp._requestors.isEmpty()) {
        getLogger().error("Project " + projectKey + " did not become idle within expected time.");
        for (Object requestor : cp._requestors) {
          getLogger().debug("Project " + projectKey + " still in use by " + requestor);
        }
      }
      closeTheDamnedProject(projectKey);
    }
  }

  private synchronized void closeTheDamnedProject(String key) {
    // Removing the entry first makes a later call, such as a timer firing after a drop, a no-op.
    CachedProject cp = _projectMap.remove(key);
    if (cp == null) {
      return;
    }
    cancelDelayTimer(cp);
    closeCachedProject(cp._project);
  }

  private TimerTask startDelayTimer(final String key) {
    if (_timer == null) {
      // The timer is created on first use, runs on a daemon thread and is named with a counter
      // shared by all instances.
      _timer = new Timer("TransformerProjectManagerTimer-" + serialNumber(), true);
    }
    TimerTask tsk = new TimerTask() {
      public void run() {
        // Runs on the timer thread and synchronizes itself before closing.
        closeTheDamnedProject(key);
      }
    };
    _timer.schedule(tsk, _autoCloseDelayTime);
    return tsk;
  }

  private void cancelDelayTimer(CachedProject cp) {
    if (cp._delayedTask != null) {
      cp._delayedTask.cancel();
      cp._delayedTask = null;
      // Purging removes the cancelled task from the timer queue. _timer is set whenever a task
      // exists.
      _timer.purge();
    }
  }

  private static int serialNumber() {
    return SERIAL_NUMBER.getAndIncrement();
  }

  private class CachedProject {
    Project _project;
    ArrayList<Object> _requestors = new ArrayList<Object>();
    TimerTask _delayedTask = null;
  }

  protected static final long DEFAULT_WAIT_FOR_IDLE_SLEEP_TIME = 1000L;
  protected static final int DEFAULT_WAIT_FOR_IDLE_RETRY_LIMIT = 60;

  private boolean _autoClose;
  private long _autoCloseDelayTime = 0L;
  private long _waitForIdleSleepTime = DEFAULT_WAIT_FOR_IDLE_SLEEP_TIME;
  private int _waitForIdleRetryLimit = DEFAULT_WAIT_FOR_IDLE_RETRY_LIMIT;

  private static final AtomicInteger SERIAL_NUMBER = new AtomicInteger(0);

  private Timer _timer = null;
  private HashMap<String, CachedProject> _projectMap = new HashMap<String, CachedProject>();
  private Lock _getProjectLock = new ReentrantLock(true);
}
