package com.melvodor.libnakamap.components;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;

/** The side menu of the SDK's screens: a DrawerLayout whose content fades while the menu slides in. */
public final class MenuDrawer {

    private MenuDrawer() {
    }

    public static DrawerLayout attach(Activity activity, DrawerLayout drawerLayout, final ViewGroup content) {
        drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                content.setAlpha(1f - slideOffset / 2);
            }
        });
        return drawerLayout;
    }

    /** Marks the menu item with this id selected and the others not. */
    public static void setSelectedItem(DrawerLayout drawerLayout, int id) {
        View item = drawerLayout.findViewById(id);
        if (item != null && item.getParent() instanceof ViewGroup) {
            ViewGroup menu = (ViewGroup) item.getParent();
            for (int i = 0; i < menu.getChildCount(); i++) {
                menu.getChildAt(i).setSelected(menu.getChildAt(i) == item);
            }
        }
    }
}
