// Stands in for the AutoLink library (com.luseen.autolinklibrary, not served): the kinds of link found.
package com.luseen.autolinklibrary;

public enum AutoLinkMode {
    MODE_URL
}
