/*
 * Validator builds an ordered chain of input checks over Android views and runs them against one
 * Context. The fluent methods each wrap a view in a Rule and append it with rule(), and check()
 * walks the list in insertion order, stopping at the first rule whose ok() is false and letting
 * that rule show its error as a toast. Views and the context are held through weak references, so
 * a view that has been garbage collected makes its rule fail, and a collected context makes
 * check() fail without showing anything.
 */
package com.ss.union.gamecommon.util;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Validator {

    /**
     * A rule is a pair of calls: ok() decides pass or fail, and handleError() is called by check()
     * only after ok() has returned false, never on its own.
     */
    public static abstract interface Rule {

        public abstract void handleError(Context context);

        public abstract boolean ok();
    }

    public static class AgreeRule implements Rule {

        private int mErrorRes;

        private WeakReference<CompoundButton> mToggleRef;

        public AgreeRule(CompoundButton editView, int errorRes) {
            mToggleRef = new WeakReference<CompoundButton>(editView);
            mErrorRes = errorRes;
        }

        @Override
        public void handleError(Context context) {
            UIUtils.displayToast(context, mErrorRes);
        }

        @Override
        public boolean ok() {
            // Fails both when the button has been collected and when it is unchecked, so a missing
            // toggle counts as not agreed.
            return mToggleRef.get() != null && mToggleRef.get().isChecked();
        }
    }

    public static class MinLengthRule implements Rule {
        private int mErrorRes;

        private WeakReference<EditText> mEditRef;

        private int mLength;

        public MinLengthRule(EditText editView, int length, int errorRes) {
            mEditRef = new WeakReference<EditText>(editView);
            mLength = length;
            mErrorRes = errorRes;
        }

        @Override
        public void handleError(Context context) {
            // The error resource is formatted with mLength as its argument, so a message resource
            // with one placeholder and a length of 6 shows the number 6.
            UIUtils.displayToast(context,
                    context.getString(mErrorRes, mLength));
        }

        @Override
        public boolean ok() {
            // Length is the char count of the text, so "abc" fails a minimum of 4 and "abcd"
            // passes it.
            return (mEditRef.get() != null)
                    && mEditRef.get().getText().toString().length() >= mLength;
        }
    }

    public static class MaxLengthRule implements Rule {
        private int mErrorRes;

        private WeakReference<EditText> mEditRef;

        private int mLength;

        public MaxLengthRule(EditText editView, int length, int errorRes) {
            mEditRef = new WeakReference<EditText>(editView);
            mLength = length;
            mErrorRes = errorRes;
        }

        @Override
        public void handleError(Context context) {
            UIUtils.displayToast(context,
                    context.getString(mErrorRes, mLength));
        }

        @Override
        public boolean ok() {
            // Passes when the text length is at most mLength, so empty text passes any
            // non-negative maximum, and "abcdef" fails a maximum of 5.
            return (mEditRef.get() != null)
                    && (mEditRef.get().getText().toString().length() <= mLength)
                    && (mEditRef.get().getText().toString().length() >= 0);
        }
    }

    public static class LengthEqualRule implements Rule {
        private int mErrorRes;

        private WeakReference<EditText> mEditRef;

        private int mLength;

        public LengthEqualRule(EditText editView, int length, int errorRes) {
            mEditRef = new WeakReference<EditText>(editView);
            mLength = length;
            mErrorRes = errorRes;
        }

        @Override
        public void handleError(Context context) {
            UIUtils.displayToast(context,
                    context.getString(mErrorRes, mLength));
        }

        @Override
        public boolean ok() {
            // Only an exact char count passes, for example 11 chars against a length of 11;
            // shorter or longer text fails.
            return (mEditRef.get() != null)
                    && mEditRef.get().getText().toString().length() == mLength;
        }
    }

    public static class NoChineseCharRule implements Rule {
        private int mErrorRes;

        private WeakReference<EditText> mEditRef;

        public NoChineseCharRule(EditText editView, int errorRes) {
            mEditRef = new WeakReference<EditText>(editView);
            mErrorRes = errorRes;
        }

        @Override
        public void handleError(Context context) {
            UIUtils.displayToast(context, mErrorRes);
        }

        @Override
        public boolean ok() {
            // Empty text fails as well as text that StringUtils.containChinese reports on, so this
            // rule also acts as a non-empty check.
            return (mEditRef.get() != null) && !StringUtils.isEmpty(mEditRef.get().getText().toString()) && !StringUtils.containChinese(mEditRef.get()
                    .getText().toString());
        }
    }

    public static class NonEmptyRule implements Rule {
        private int mErrorRes;

        private WeakReference<EditText> mEditRef;

        public NonEmptyRule(EditText editView, int errorRes) {
            mEditRef = new WeakReference<EditText>(editView);
            mErrorRes = errorRes;
        }

        @Override
        public void handleError(Context context) {
            UIUtils.displayToast(context, mErrorRes);
        }

        @Override
        public boolean ok() {
            // Any character counts, so text made only of spaces passes.
            return (mEditRef.get() != null) && mEditRef.get().getText().toString().length() > 0;
        }
    }

    /**
     * Held weakly so the validator does not keep an Activity context alive; check() reads it again
     * for each run.
     */
    private WeakReference<Context> mContextRef;

    /**
     * A LinkedList keeps the order rules were added in, which is the order check() tests them; the
     * same rule may be added twice.
     */
    private List<Rule> mRules;

    public Validator(Context context) {
        mContextRef = new WeakReference<Context>(context);
        mRules = new LinkedList<Validator.Rule>();
    }

    /**
     * Same as the constructor, given as a starting point for chaining, for example
     * with(ctx).notEmpty(a, r1).minLength(a, 6, r2).check().
     */
    public static Validator with(Context context) {
        return new Validator(context);
    }

    public Validator agree(CompoundButton toggle, int errorRes) {
        return rule(new AgreeRule(toggle, errorRes));
    }

    /**
     * Returns true only when every rule passes; with no rules added it returns true as long as the
     * context is still reachable.
     */
    public boolean check() {
        if (mContextRef.get() == null) {
            return false;
        }
        for (final Rule rule : mRules) {
            if (!rule.ok()) {
                // Only the first failing rule reports, and the rules after it are not evaluated,
                // so the user sees one message per check.
                rule.handleError(mContextRef.get());
                return false;
            }
        }
        return true;
    }

    public Validator lengthEqual(EditText editView, int length, int errorRes) {
        return rule(new LengthEqualRule(editView, length, errorRes));
    }

    public Validator maxLength(EditText editView, int maxLength, int errorRes) {
        return rule(new MaxLengthRule(editView, maxLength, errorRes));
    }

    public Validator minLength(EditText editView, int minLength,
                               int errorRes) {
        return rule(new MinLengthRule(editView, minLength, errorRes));
    }

    public Validator noChineseChar(EditText editView, int errorRes) {
        return rule(new NoChineseCharRule(editView, errorRes));
    }

    public Validator notEmpty(EditText editView, int errorRes) {
        return rule(new NonEmptyRule(editView, errorRes));
    }

    /**
     * Returns this so calls can be chained; every helper above ends here.
     */
    public Validator rule(Rule rule) {
        mRules.add(rule);
        return this;
    }
}
