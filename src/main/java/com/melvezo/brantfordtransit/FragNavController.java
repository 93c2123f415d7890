/*
 * Host code drives this controller through switchTab, pushFragment, popFragment and clearStack.
 * Each call builds one FragmentTransaction, runs it at once through commit, and only then calls
 * the optional TransactionListener. The stacks in mFragmentStacks and the fragments held by the
 * FragmentManager therefore change together. A tab's first fragment comes from the
 * RootFragmentListener. onSaveInstanceState and restoreFromBundle carry the stacks across
 * recreation as lists of tags made by newTag.
 */
package com.melvezo.brantfordtransit;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Keeps one stack of fragments per tab in a single container. Only the top fragment of the current
 * tab is attached; the others stay detached in the FragmentManager under their tags, which
 * onSaveInstanceState saves so that a recreated activity gets its stacks back.
 */
public class FragNavController {

    /**
     * Bundle keys. The stack key gets the tab index appended, so tab 2's tags are saved under
     * EXTRA_FRAGMENT_STACK + 2.
     */
    private static final String EXTRA_TAG_COUNT = "FragNavController:TAG_COUNT";
    private static final String EXTRA_SELECTED_TAB_INDEX = "FragNavController:SELECTED_TAB_INDEX";
    private static final String EXTRA_FRAGMENT_STACK = "FragNavController:FRAGMENT_STACK_";

    /**
     * Tells onFragmentTransaction whether the fragment it receives was just pushed or was
     * uncovered by popping.
     */
    public enum TransactionType {
        PUSH,
        POP
    }

    /**
     * Called only when the selected tab's stack is empty. popFragments never removes a stack's
     * last fragment, so once a tab has its root this is not asked for that tab again.
     */
    public interface RootFragmentListener {
        Fragment getRootFragment(int index);
    }

    /**
     * Optional: every notification is skipped when no listener was set. onTabTransaction gets the
     * fragment now shown and the new tab index, and onFragmentTransaction gets the new top after a
     * push or pop.
     */
    public interface TransactionListener {
        void onTabTransaction(Fragment fragment, int index);

        void onFragmentTransaction(Fragment fragment, TransactionType transactionType);
    }

    private final FragmentManager mFragmentManager;
    private final int mContainerId;
    private final RootFragmentListener mRootFragmentListener;
    private final TransactionListener mTransactionListener;
    /**
     * Index i is tab i. Once a stack has its root, it never drops below one fragment.
     */
    private final List<Stack<Fragment>> mFragmentStacks = new ArrayList<>();
    /**
     * Starts at 0 unless restoreFromBundle sets it. It selects the stack that every other method
     * works on.
     */
    private int mSelectedTabIndex;
    /**
     * Counter behind newTag. It is saved and restored, so tags made after recreation continue past
     * the old ones instead of repeating them.
     */
    private int mTagCount;

    /**
     * The stacks must exist before restoreFromBundle, whose loop runs over mFragmentStacks.size().
     * Without saved state, the tab at the default index 0 gets its root added and committed here.
     */
    private FragNavController(Builder builder) {
        mFragmentManager = builder.mFragmentManager;
        mContainerId = builder.mContainerId;
        mRootFragmentListener = builder.mRootFragmentListener;
        mTransactionListener = builder.mTransactionListener;
        // numberOfTabs is set only by rootFragmentListener. If that was never called, no stacks
        // are created.
        for (int i = 0; i < builder.mNumberOfTabs; i++) {
            mFragmentStacks.add(new Stack<Fragment>());
        }
        if (!restoreFromBundle(builder.mSavedInstanceState)) {
            FragmentTransaction transaction = mFragmentManager.beginTransaction();
            showTopOfCurrentTab(transaction);
            commit(transaction);
        }
    }

    /**
     * savedInstanceState is null on a first start. containerId is the view that every added
     * fragment goes into.
     */
    public static Builder newBuilder(@Nullable Bundle savedInstanceState, FragmentManager fragmentManager, @IdRes int containerId) {
        return new Builder(savedInstanceState, fragmentManager, containerId);
    }

    public static final class Builder {
        private final Bundle mSavedInstanceState;
        private final FragmentManager mFragmentManager;
        private final int mContainerId;
        private RootFragmentListener mRootFragmentListener;
        private TransactionListener mTransactionListener;
        private int mNumberOfTabs;

        private Builder(Bundle savedInstanceState, FragmentManager fragmentManager, int containerId) {
            mSavedInstanceState = savedInstanceState;
            mFragmentManager = fragmentManager;
            mContainerId = containerId;
        }

        public Builder transactionListener(TransactionListener transactionListener) {
            mTransactionListener = transactionListener;
            return this;
        }

        /**
         * Sets both the root supplier and the number of tab stacks the constructor creates.
         */
        public Builder rootFragmentListener(RootFragmentListener rootFragmentListener, int numberOfTabs) {
            mRootFragmentListener = rootFragmentListener;
            mNumberOfTabs = numberOfTabs;
            return this;
        }

        public FragNavController build() {
            return new FragNavController(this);
        }
    }

    /**
     * Detaches the current tab's top fragment and shows the top of the given tab, creating its root
     * on the first visit. Selecting the current tab changes nothing.
     */
    public void switchTab(int index) {
        if (index == mSelectedTabIndex) {
            return;
        }
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        // The old top is detached, not removed, so returning to the tab shows the same fragment
        // instance.
        transaction.detach(mFragmentStacks.get(mSelectedTabIndex).peek());
        // Must change before showTopOfCurrentTab, which reads mSelectedTabIndex to pick the stack.
        mSelectedTabIndex = index;
        Fragment fragment = showTopOfCurrentTab(transaction);
        commit(transaction);
        if (mTransactionListener != null) {
            mTransactionListener.onTabTransaction(fragment, index);
        }
    }

    /**
     * Detaches the current top and adds the new fragment in one transaction. The stack is pushed
     * only after the commit, and peek expects the tab to already have its root.
     */
    public void pushFragment(Fragment fragment) {
        Stack<Fragment> stack = mFragmentStacks.get(mSelectedTabIndex);
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.detach(stack.peek());
        // Each fragment gets a fresh tag, which onSaveInstanceState records, so restoreFromBundle
        // can find it again.
        transaction.add(mContainerId, fragment, newTag(fragment));
        commit(transaction);
        stack.push(fragment);
        if (mTransactionListener != null) {
            mTransactionListener.onFragmentTransaction(fragment, TransactionType.PUSH);
        }
    }

    public void popFragment() {
        popFragments(1);
    }

    /**
     * Pops the current tab back to its root.
     */
    public void clearStack() {
        // A stack of 3 passes 2, leaving only the root. A stack of 1 passes 0, which popFragments
        // ignores.
        popFragments(mFragmentStacks.get(mSelectedTabIndex).size() - 1);
    }

    /**
     * True when popping would do nothing, that is for a stack of zero or one fragments.
     */
    public boolean isRootFragment() {
        return mFragmentStacks.get(mSelectedTabIndex).size() <= 1;
    }

    /**
     * Saves the counter, the tab index and each tab's tags from bottom to top. Stack iterates in
     * insertion order, so restoreFromBundle can push the tags back in the same order.
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(EXTRA_TAG_COUNT, mTagCount);
        outState.putInt(EXTRA_SELECTED_TAB_INDEX, mSelectedTabIndex);
        for (int i = 0; i < mFragmentStacks.size(); i++) {
            ArrayList<String> tags = new ArrayList<>();
            for (Fragment fragment : mFragmentStacks.get(i)) {
                tags.add(fragment.getTag());
            }
            outState.putStringArrayList(EXTRA_FRAGMENT_STACK + i, tags);
        }
    }

    /**
     * The count must leave the root in place. With a stack of 3, counts 1 and 2 pop, while 0, 3 or
     * more return early with no transaction and no listener call.
     */
    private void popFragments(int count) {
        Stack<Fragment> stack = mFragmentStacks.get(mSelectedTabIndex);
        if (count <= 0 || count >= stack.size()) {
            return;
        }
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        for (int i = 0; i < count; i++) {
            // Popped fragments are removed, unlike the detach in switchTab, so they cannot be
            // shown again.
            transaction.remove(stack.pop());
        }
        Fragment fragment = stack.peek();
        // The new top was detached when pushFragment covered it, so it is reattached in the same
        // transaction as the removals.
        transaction.attach(fragment);
        commit(transaction);
        if (mTransactionListener != null) {
            mTransactionListener.onFragmentTransaction(fragment, TransactionType.POP);
        }
    }

    /**
     * Attaches the top of the current tab, or adds the tab's root fragment if the tab is empty.
     */
    private Fragment showTopOfCurrentTab(FragmentTransaction transaction) {
        Stack<Fragment> stack = mFragmentStacks.get(mSelectedTabIndex);
        if (stack.isEmpty()) {
            Fragment root = mRootFragmentListener.getRootFragment(mSelectedTabIndex);
            transaction.add(mContainerId, root, newTag(root));
            // Stack.push returns its argument, so the root is stored and returned in one step.
            return stack.push(root);
        }
        transaction.attach(stack.peek());
        return stack.peek();
    }

    /**
     * Only the selected-index key decides whether there is anything to restore. A false return
     * makes the constructor build the selected tab from scratch.
     */
    private boolean restoreFromBundle(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState == null || !savedInstanceState.containsKey(EXTRA_SELECTED_TAB_INDEX)) {
            return false;
        }
        mTagCount = savedInstanceState.getInt(EXTRA_TAG_COUNT);
        mSelectedTabIndex = savedInstanceState.getInt(EXTRA_SELECTED_TAB_INDEX);
        for (int i = 0; i < mFragmentStacks.size(); i++) {
            ArrayList<String> tags = savedInstanceState.getStringArrayList(EXTRA_FRAGMENT_STACK + i);
            for (String tag : tags) {
                // The saved tags are looked up in the FragmentManager, so the stacks hold the
                // fragment instances it restored rather than new ones.
                mFragmentStacks.get(i).push(mFragmentManager.findFragmentByTag(tag));
            }
        }
        return true;
    }

    private String newTag(Fragment fragment) {
        // Pre-increment: with mTagCount at 0 the tag ends in 1 and the next call's tag ends in 2.
        // Two instances of one class therefore get different tags.
        return fragment.getClass().getName() + ++mTagCount;
    }

    /**
     * executePendingTransactions runs the committed transaction now rather than leaving it queued.
     * findFragmentById and the listener then see the change as soon as the calling method returns.
     */
    private void commit(FragmentTransaction transaction) {
        transaction.commit();
        mFragmentManager.executePendingTransactions();
    }
}
