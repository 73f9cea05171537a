/*
 * Holds the fragments and titles shown as pages of a pager, in the order they were added.
 */
package huu.phong.streamvpn.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class PagerAdapter extends FragmentPagerAdapter {
    public List<Fragment> mFragments = new ArrayList<>();
    public List<String> mTitles = new ArrayList<>();

    public PagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override public int getCount() {
        return mFragments.size();
    }

    @Override public CharSequence getPageTitle(int position) {
        return mTitles.get(position);
    }

    /**
     * Both lists grow together so the title at each index belongs to the fragment at the same
     * index, which getPageTitle relies on.
     */
    public void addFragment(String title, Fragment fragment) {
        mTitles.add(title);

        mFragments.add(fragment);
    }
}
