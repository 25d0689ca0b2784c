package com.renrafen.vending.ui.widget.custom;

/**
 * Implemented by the hosts (activities) that show a loading indicator for their screens.
 */
public interface BaseLoadingListener {

    void setLoading(boolean loading);
}
