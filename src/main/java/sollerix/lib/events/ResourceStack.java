/*
 * Keeps one shared stack of open resources, split into kept-alive and removable entries, with
 * every public change taken under the class lock. push refuses an entry of the same class as the
 * current top. A kept-alive entry then closes all removable ones, while a removable entry makes
 * the oldest removable one drop out once five are held. The list is created lazily, so all entry
 * points except closeRemovable call ensureList first.
 */
package sollerix.lib.events;

import java.util.ArrayList;

public class ResourceStack {
  public interface Resource {
    // if this resouce supposed to be kept alive
    boolean keepAlive();

    /**
     * Called only by closeRemovable, when the resource is dropped for a newly pushed kept-alive
     * one.
     */
    void close();
  }

  private static ArrayList<Resource> instances;

  public static synchronized void push(Resource res) {
    // Example: with four removable entries held, pushing a fifth raises the count to 5, so the
    // oldest removable entry is dropped and four remain.
    ensureList();
    // skip if the top resource is of the same class
    if (instances.size() > 0 && instances.get(instances.size() - 1).getClass() == res.getClass()) {
      return;
    }
    instances.add(res);
    if (res.keepAlive()) {
      // a kept-alive resource closes all removable ones
      closeRemovable();
    } else {
      if (countRemovable() < 5) {
        return;
      }
      removeFirstRemovable();
    }
  }

  private static void ensureList() {
    if (instances == null) {
      instances = new ArrayList<Resource>();
    }
  }

  /**
   * Scans from the bottom, so the oldest removable entry goes; it is only taken off the list and
   * close is not called on it.
   */
  public static synchronized void removeFirstRemovable() {
    ensureList();
    int firstKill = -1;
    for (int i = 0; i < instances.size(); i++) {
      if (!instances.get(i).keepAlive()) {
        firstKill = i;
        break;
      }
    }
    if (firstKill < 0) {
      return;
    }
    instances.remove(firstKill);
  }

  /**
   * Leaves an empty list behind; a list that was never created stays null.
   */
  public static synchronized void clear() {
    if (instances == null) {
      return;
    }
    instances.clear();
    instances = new ArrayList<Resource>();
  }

  public static void init() {
    ensureList();
  }

  /**
   * Removes the first instance of the given resource's class.
   */
  public synchronized static void removeByClass(Resource classType) {
    // Matching uses the exact runtime class of the argument and searches from the bottom, so the
    // oldest entry of that class is removed, without a close call.
    ensureList();
    int found = -1;
    for (int i = 0; i < instances.size(); i++) {
      if (instances.get(i).getClass() == classType.getClass()) {
        found = i;
        break;
      }
    }
    if (found < 0) {
      return;
    }
    instances.remove(found);
  }

  /**
   * Rebuilds the list with only the kept-alive entries, in their old order, calling close on each
   * one it drops.
   */
  public synchronized static void closeRemovable() {
    ArrayList<Resource> newList = new ArrayList<Resource>();
    for (int i = 0; i < instances.size(); i++) {
      Resource resource = instances.get(i);
      if (resource.keepAlive()) {
        newList.add(resource);
      } else {
        resource.close();
      }
    }
    instances.clear();
    instances = newList;
  }

  public synchronized static int countRemovable() {
    ensureList();
    int result = 0;
    for (Resource item : instances) {
      if (!item.keepAlive()) {
        result++;
      }
    }
    return result;
  }
}
