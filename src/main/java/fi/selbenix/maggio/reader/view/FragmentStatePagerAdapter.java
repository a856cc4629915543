/*
 * Supplies pager pages as fragments and keeps two position-indexed lists: live fragments, and the
 * saved state of fragments that were removed. instantiateItem and destroyItem queue adds and
 * removals on one transaction opened on demand, and finishUpdate commits and runs it, so all
 * changes of one update are applied together. setPrimaryItem moves menu visibility and the
 * user-visible hint to the current page. saveState and restoreState carry both lists across
 * recreation in a Bundle.
 */
package fi.selbenix.maggio.reader.view;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import fi.selbenix.common.Log;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Implementation of {@link PagerAdapter} that uses a {@link Fragment} to manage the contents of each page.
 * The state of a fragment that is destroyed is saved and given back to the fragment created later for the same position.
 *
 * <p>The host ViewPager must have a valid ID set.</p>
 *
 * <p>Subclasses implement {@link #getItem(int)} to create the fragment of each position.</p>
 */
@SuppressWarnings("deprecation")
public abstract class FragmentStatePagerAdapter extends PagerAdapter
{
    private static final boolean DEBUG = false;
    /**
     * Opened by the first add or remove of an update, and set back to null once finishUpdate
     * commits it.
     */
    private FragmentTransaction mCurTransaction = null;
    /**
     * Indexed by position and padded with nulls; an entry is null where no state was saved.
     */
    private ArrayList<Fragment.SavedState> mSavedState = new ArrayList<Fragment.SavedState>();
    /**
     * Indexed by position like mSavedState; a slot is null before its fragment is first created
     * and after it is destroyed.
     */
    private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
    private Fragment mCurrentPrimaryItem = null;
    private final FragmentManager mFragmentManager;

    public FragmentStatePagerAdapter(FragmentManager fm)
    {
        mFragmentManager = fm;
    }

    /**
     * Return the Fragment associated with a specified position.
     */
    @SuppressWarnings("unused")
    public abstract Fragment getItem(int position);

    @SuppressWarnings("unused")
    @SuppressLint("CommitTransaction")
    @Override
    public void destroyItem(ViewGroup container,
        int position,
        Object object)
    {
        Fragment fragment = (Fragment) object;

        if (mCurTransaction == null)
        {
            mCurTransaction = mFragmentManager.beginTransaction();
        }

        // Pads with nulls so the position can be set; for example, size 1 and position 3 adds
        // three nulls.
        while (mSavedState.size() <= position)
        {
            mSavedState.add(null);
        }

        // State is captured before the removal is queued, because saveFragmentInstanceState works
        // only on a fragment still added to the manager. The mFragments slot must already exist,
        // as created by instantiateItem.
        mSavedState.set(position, mFragmentManager.saveFragmentInstanceState(fragment));
        mFragments.set(position, null);

        mCurTransaction.remove(fragment);
    }

    @SuppressWarnings("unused")
    @Override
    public void finishUpdate(ViewGroup container)
    {
        if (mCurTransaction != null)
        {
            // Allowing state loss keeps the commit from throwing after the host has saved its
            // state. Executing pending transactions applies the queued adds and removals right
            // away.
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }

    @SuppressWarnings("unused")
    public Fragment getFragment(int index)
    {
        // Returns null for a destroyed position and throws for an index past the end of the list.
        return mFragments.get(index);
    }

    @SuppressWarnings("unused")
    public int getFragmentCount()
    {
        return mFragments.size();
    }

    @SuppressWarnings("unused")
    @SuppressLint("CommitTransaction")
    @Override
    public Object instantiateItem(ViewGroup container,
        int position)
    {
        if (mFragments.size() > position)
        {
            Fragment fragment = mFragments.get(position);
            if (fragment != null)
            {
                return fragment;
            }
        }

        if (mCurTransaction == null)
        {
            mCurTransaction = mFragmentManager.beginTransaction();
        }

        // A new fragment is made only when the slot is empty. Its saved state must be set before
        // it is added, and the transaction adds it only at commit.
        Fragment fragment = getItem(position);

        if (mSavedState.size() > position)
        {
            Fragment.SavedState fss = mSavedState.get(position);
            if (fss != null)
            {
                fragment.setInitialSavedState(fss);
            }
        }

        while (mFragments.size() <= position)
        {
            mFragments.add(null);
        }

        // The page stays out of menus and is marked not visible until setPrimaryItem picks it.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        mFragments.set(position, fragment);
        mCurTransaction.add(container.getId(), fragment);

        return fragment;
    }

    @SuppressWarnings("unused")
    @Override
    public boolean isViewFromObject(View view,
        Object object)
    {
        return ((Fragment) object).getView() == view;
    }

    @SuppressWarnings("unused")
    @Override
    public void restoreState(Parcelable state,
        ClassLoader loader)
    {
        if (state != null)
        {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);
            Parcelable[] fss = bundle.getParcelableArray("states");
            // Both lists are rebuilt from scratch; a null state leaves them as they are.
            mSavedState.clear();
            mFragments.clear();
            if (fss != null)
            {
                for (int i = 0; i < fss.length; i++)
                {
                    mSavedState.add((Fragment.SavedState) fss[i]);
                }
            }

            Iterator<String> keys = bundle.keySet().iterator();

            while (keys.hasNext())
            {
                String key = keys.next();
                // Only keys written by saveState are expected here, because any other key starting
                // with "f" would fail in parseInt. For example, "f3" restores index 3 after
                // padding the list to size 4.
                if (key.startsWith("f"))
                {
                    int index = Integer.parseInt(key.substring(1));
                    Fragment fragment = mFragmentManager.getFragment(bundle, key);
                    if (fragment != null)
                    {
                        while (mFragments.size() <= index)
                        {
                            mFragments.add(null);
                        }

                        fragment.setMenuVisibility(false);

                        mFragments.set(index, fragment);
                    }
                    else
                    {
                        Log.warn("Bad fragment at key " + key);
                    }
                }
            }
        }
    }

    @SuppressWarnings("unused")
    @Override
    public Parcelable saveState()
    {
        // Stays null only when mSavedState is empty and every fragment slot is null.
        Bundle state = null;

        if (mSavedState.size() > 0)
        {
            state = new Bundle();
            Fragment.SavedState[] fss = new Fragment.SavedState[mSavedState.size()];

            mSavedState.toArray(fss);

            state.putParcelableArray("states", fss);
        }

        for (int i = 0; i < mFragments.size(); i++)
        {
            Fragment fragment = mFragments.get(i);
            if (fragment != null)
            {
                if (state == null)
                {
                    state = new Bundle();
                }

                // Null slots are skipped, so after a restore instantiateItem creates those
                // positions afresh.
                String key = "f" + i;

                mFragmentManager.putFragment(state, key, fragment);
            }
        }

        return state;
    }

    @SuppressWarnings("unused")
    @Override
    public void setPrimaryItem(ViewGroup container,
        int position,
        Object object)
    {
        Fragment fragment = (Fragment) object;

        // Runs only on a change; a null object just clears the old primary item.
        if (fragment != mCurrentPrimaryItem)
        {
            if (mCurrentPrimaryItem != null)
            {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }

            if (fragment != null)
            {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }

            mCurrentPrimaryItem = fragment;
        }
    }

    /**
     * Nothing needs preparing here, since the transaction is opened when it is first needed.
     */
    @SuppressWarnings("unused")
    @Override
    public void startUpdate(ViewGroup container)
    {
    }
}
