// Stands in for the AutoLink library (com.luseen.autolinklibrary, not served): told of a tapped link.
package com.luseen.autolinklibrary;

public interface AutoLinkOnClickListener {
    void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText);
}
