package com.lanviza.modules.capture;

import android.util.Log;
import android.view.View;
import android.view.ViewParent;

import com.lanviza.Constants;
import com.lanviza.util.ViewFinder;

import java.util.HashSet;
import java.util.Set;

/**
 * Tracks hidden views by id, so any view carrying a hidden id counts as hidden.
 */
public class ViewHider {
    /**
     * Raw set holding Integer ids boxed from View.getId().
     */
    private Set hiddenIds = new HashSet();

    public boolean isNoneHidden() {
        return hiddenIds.isEmpty();
    }

    public boolean isHidden(View view) {
        return hiddenIds.contains(view.getId());
    }

    public boolean isInHiddenSubtree(View view) {
        if (hiddenIds.contains(view.getId())) {
            return true;
        } else {
            // Remembers visited parents so that a cyclic parent chain ends the walk instead of
            // looping.
            Set loopkiller = new HashSet(16);
            ViewParent parent = view.getParent();

            while (parent != null) {
                loopkiller.add(parent);
                if (parent instanceof View && hiddenIds.contains(((View)parent).getId())) {
                    return true;
                }

                parent = parent.getParent();
                if (loopkiller.contains(parent)) {
                    break;
                }
            }

            return false;
        }
    }

    public void hide(View view) {
        if (view == null) {
            Log.d(Constants.TAG, "View is null. Cannot hide null views.");
        } else {
            // Views without an id get a generated one, since NO_ID cannot tell them apart.
            if (view.getId() == View.NO_ID) {
                view.setId(ViewFinder.generateViewId());
            }

            addHiddenId(view.getId());
        }
    }

    public void addHiddenId(Integer id) {
        hiddenIds.add(id);
    }

    /**
     * Returns the live set, not a copy, so changes made through it affect hiding.
     */
    public Set getHiddenIds() {
        return hiddenIds;
    }
}
