package fi.selbenix.ads;

import static fi.selbenix.common.Assertions.assertMainThread;
import static fi.selbenix.common.Log.debug;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Responsible for AdState. Note, it is NOT thread safe. */
class AdStates {

  /**
   * Records which ads have reached the EXISTS state on disk; the loader is given this same
   * instance, so it and the in-memory map are filled together at start.
   */
  private final AdDiskMapper mAdDiskMapper = new AdDiskMapper();
  /**
   * Keyed by File.getPath(), so two File objects naming the same directory with different path
   * strings land in separate containers.
   */
  private Map<String /* container dir path */, Map<String, Ad>> mContainers = new HashMap<>();

  public AdStates() {}

  public void add(Ad ad) {
    assertMainThread();
    // An ad is filed under the path string of its container dir; adding an ad with an identifier
    // already in that container replaces the earlier instance.
    Map<String, Ad> container = mContainers.get(ad.getContainerDir().getPath());
    if (container != null) {
      container.put(ad.getIdentifier(), ad);
      return;
    }

    container = new HashMap<>();
    container.put(ad.getIdentifier(), ad);
    mContainers.put(ad.getContainerDir().getPath(), container);
  }

  public Ad getAd(final String adIdentifier, final File adContainerDir) {
    assertMainThread();
    Map<String, Ad> container = mContainers.get(adContainerDir.getPath());
    if (container != null) {
      Ad ad = container.get(adIdentifier);
      if (ad != null) {
        return ad;
      }
    }
    debug("Ad not found with id '" + adIdentifier + "' in container: " + adContainerDir.getPath());
    return null;
  }

  public List<String> getAdIdentifiers(final File adContainerDir) {
    assertMainThread();
    List<String> adIds = new ArrayList<>();
    Map<String, Ad> container = mContainers.get(adContainerDir.getPath());
    if (container != null) {
      for (String adId : container.keySet()) {
        adIds.add(adId);
      }
    }
    return adIds;
  }

  /**
   * Iterates over <b>all</b> existing ads and returns the first ad that has the
   * remote URL adUrl and is or will be available on disk, skipping the ad that has
   * both the given id and the given adContainerDir.
   * @param adUrl the remote URL to look for
   * @param adIdentifier the ad id that, together with adContainerDir, is excluded from the check
   * @param adContainerDir the ad container that, together with adIdentifier, is excluded from the check
   * @return the first available ad instance, or null if no ad instance has the provided criteria
   */
  public Ad getExistingAdWithUrlIgnoringDetails(final URL adUrl, final String adIdentifier, final File adContainerDir) {
    assertMainThread();
    // Iterates over a shallow copy of the outer map, so the set of containers walked is fixed at
    // entry; the inner maps are still the live ones.
    Map<String /* container dir path */, Map<String, Ad>> containers =
        new HashMap<>(mContainers);
    Ad ad = null;
    for (String containerDirPath : containers.keySet()) {
      Map<String, Ad> containerWithAds = containers.get(containerDirPath);
      boolean breakOuterLoop = false;
      for (String fileName : containerWithAds.keySet()) {
        Ad internalAd = containerWithAds.get(fileName);
        if (internalAd.getRemoteURL().equals(adUrl) && internalAd.isOrWillBeAvailableOnDisk()) {
          // We don't care about the ad that has the provided id+container.
          if (!internalAd.getIdentifier().equals(adIdentifier) || !internalAd.getContainerDir().equals(adContainerDir)) {
            ad = internalAd;
            breakOuterLoop = true;
            break;
          }
        }
      }
      // Stops at the first hit. HashMap order is unspecified, so with several matching ads which
      // one is returned can vary.
      if (breakOuterLoop) break;
    }
    return ad;
  }

  public Ad.State getState(final String adIdentifier, final File adContainerDir) {
    assertMainThread();
    Map<String, Ad> container = mContainers.get(adContainerDir.getPath());
    if (container != null) {
      Ad ad = container.get(adIdentifier);
      if (ad != null) {
        return ad.getState();
      }
    }
    debug("Ad not found with id '" + adIdentifier + "' in container: " + adContainerDir.getPath());
    return null;
  }

  public void removeAd(final String adIdentifier, final File adContainerDir) {
    assertMainThread();
    Ad ad = getAd(adIdentifier, adContainerDir);
    if (ad != null) {
      // The ad is only marked DELETED and stays in its container map, so getAd and getState still
      // find it afterwards.
      ad.setState(Ad.State.DELETED);
    }
    // The disk record is dropped even when no ad was found in memory.
    mAdDiskMapper.remove(adIdentifier, adContainerDir);
  }

  public void removeContainer(final File adContainerDir) {
    assertMainThread();
    // Drops the whole container from memory, unlike removeAd, and then clears its disk records.
    mContainers.remove(adContainerDir.getPath());
    mAdDiskMapper.remove(adContainerDir);
  }

  public void setState(final Ad.State newState, String adIdentifier, final File adContainerDir) {
    assertMainThread();
    Map<String, Ad> container = mContainers.get(adContainerDir.getPath());
    if (container != null) {
      Ad ad = container.get(adIdentifier);
      if (ad != null) {
        ad.setState(newState);
        if (newState == Ad.State.EXISTS) {
          // Only the move to EXISTS is written to the disk mapper; other states change the
          // in-memory ad alone, and nothing happens if the ad is unknown.
          mAdDiskMapper.add(ad);
        }
      }
    }
  }

  /**
   * No main-thread assertion here. Until the loader calls back, mContainers still holds the
   * earlier map, so lookups made before then see the old ads.
   */
  public void startManager(final File adRoot, final AdManager adManager, final StartCompletionHandler startCompletionHandler) {
    AdStateLoader adStateLoader = new AdStateLoader(adManager, mAdDiskMapper);
    adStateLoader.loadState(adRoot, new AdStateLoader.LoadCompletionHandler() {
      @Override public void loadingCompleted(Map<String, Map<String, Ad>> containers) {
        // Replaces the whole map with the loaded one; ads added before this point are dropped.
        AdStates.this.mContainers = containers;
        startCompletionHandler.loadingCompleted();
      }
    });
  }

  public void verifyAllAds() {
    assertMainThread();
    List<Ad> modifiedAds = new ArrayList<>();
    List<File> adDirectoriesToDelete = new ArrayList<>();

    // Deletions are only collected in this loop; removing while iterating mContainers.keySet()
    // would throw ConcurrentModificationException.
    for (String adDirPath : mContainers.keySet()) {
      File adDirectory = new File(adDirPath);
      if (!adDirectory.exists()) {
        debug("Marking container for deletion: " + adDirPath);
        adDirectoriesToDelete.add(adDirectory);
        continue;
      }

      Map<String, Ad> container = mContainers.get(adDirPath);
      for (String adId : container.keySet()) {
        Ad ad = container.get(adId);
        // Only ads in the EXISTS state are checked against the disk; ads in other states are left
        // alone.
        if (ad.getState() == Ad.State.EXISTS) {
          if (!ad.getDir().exists() || !ad.getLocalIndex().exists()) {
            debug("Marking ad for deletion: " + ad);
            modifiedAds.add(ad);
          }
        }
      }
    }

    // Containers go first; an ad in a removed container is never in modifiedAds, because the loop
    // skips missing directories before looking at their ads.
    if (adDirectoriesToDelete.size() > 0) {
      debug("Deleting containers.");
      for (File adDir : adDirectoriesToDelete) {
        removeContainer(adDir);
      }
    }

    if (modifiedAds.size() > 0) {
      debug("Deleting ads.");
      for (Ad ad : modifiedAds) {
        removeAd(ad.getIdentifier(), ad.getContainerDir());
      }
    }
  }

  public interface StartCompletionHandler {
    void loadingCompleted();
  }
}
