package huu.phong.streamvpn.adapter;

import b.m.a.F;
import b.m.a.L;
import b.m.a.k;

import java.util.ArrayList;
import java.util.List;

/**
 * Titles and items are kept in two lists that share the same index.
 */
public class PagerAdapter extends L {
    public List<k> mFragments = new ArrayList<>();
    public List<String> mTitles = new ArrayList<>();

    public PagerAdapter(F m) {
        super(m);
    }

    @Override public k getItem(int position) {
        return mFragments.get(position);
    }

    @Override public int getCount() {
        return mFragments.size();
    }

    @Override public CharSequence getPageTitle(int position) {
        return mTitles.get(position);
    }

    /**
     * Both lists are appended together so that getPageTitle(i) stays matched to getItem(i).
     */
    public void addFragment(String title, k fragment) {
        mTitles.add(title);

        mFragments.add(fragment);
    }
}
