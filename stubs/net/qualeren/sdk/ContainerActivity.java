// Stand-in for the recorder add-on host's ContainerActivity: an Activity whose super_* methods let ActivityProxy
// reach Activity's own implementations (the add-on package it hosts is a separate program).
package net.qualeren.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class ContainerActivity extends Activity {

    public Resources super_getResources() {
        return super.getResources();
    }

    public Object super_getSystemService(String a0) {
        return super.getSystemService(a0);
    }

    public void super_onActivityResult(int a0, int a1, Intent a2) {
        super.onActivityResult(a0, a1, a2);
    }

    public void super_onApplyThemeResource(Resources.Theme a0, int a1, boolean a2) {
        super.onApplyThemeResource(a0, a1, a2);
    }

    public void super_onAttachFragment(Fragment a0) {
        super.onAttachFragment(a0);
    }

    public void super_onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    public void super_onBackPressed() {
        super.onBackPressed();
    }

    public void super_onChildTitleChanged(Activity a0, CharSequence a1) {
        super.onChildTitleChanged(a0, a1);
    }

    public void super_onConfigurationChanged(Configuration a0) {
        super.onConfigurationChanged(a0);
    }

    public void super_onContentChanged() {
        super.onContentChanged();
    }

    public boolean super_onContextItemSelected(MenuItem a0) {
        return super.onContextItemSelected(a0);
    }

    public void super_onContextMenuClosed(Menu a0) {
        super.onContextMenuClosed(a0);
    }

    public void super_onCreate(Bundle a0) {
        super.onCreate(a0);
    }

    public void super_onCreateContextMenu(ContextMenu a0, View a1, ContextMenu.ContextMenuInfo a2) {
        super.onCreateContextMenu(a0, a1, a2);
    }

    public CharSequence super_onCreateDescription() {
        return super.onCreateDescription();
    }

    public Dialog super_onCreateDialog(int a0, Bundle a1) {
        return super.onCreateDialog(a0, a1);
    }

    public void super_onCreateNavigateUpTaskStack(TaskStackBuilder a0) {
        super.onCreateNavigateUpTaskStack(a0);
    }

    public boolean super_onCreateOptionsMenu(Menu a0) {
        return super.onCreateOptionsMenu(a0);
    }

    public boolean super_onCreatePanelMenu(int a0, Menu a1) {
        return super.onCreatePanelMenu(a0, a1);
    }

    public View super_onCreatePanelView(int a0) {
        return super.onCreatePanelView(a0);
    }

    public boolean super_onCreateThumbnail(Bitmap a0, Canvas a1) {
        return super.onCreateThumbnail(a0, a1);
    }

    public View super_onCreateView(String a0, Context a1, AttributeSet a2) {
        return super.onCreateView(a0, a1, a2);
    }

    public void super_onDestroy() {
        super.onDestroy();
    }

    public void super_onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public boolean super_onGenericMotionEvent(MotionEvent a0) {
        return super.onGenericMotionEvent(a0);
    }

    public boolean super_onKeyDown(int a0, KeyEvent a1) {
        return super.onKeyDown(a0, a1);
    }

    public boolean super_onKeyLongPress(int a0, KeyEvent a1) {
        return super.onKeyLongPress(a0, a1);
    }

    public boolean super_onKeyMultiple(int a0, int a1, KeyEvent a2) {
        return super.onKeyMultiple(a0, a1, a2);
    }

    public boolean super_onKeyShortcut(int a0, KeyEvent a1) {
        return super.onKeyShortcut(a0, a1);
    }

    public boolean super_onKeyUp(int a0, KeyEvent a1) {
        return super.onKeyUp(a0, a1);
    }

    public void super_onLowMemory() {
        super.onLowMemory();
    }

    public boolean super_onMenuItemSelected(int a0, MenuItem a1) {
        return super.onMenuItemSelected(a0, a1);
    }

    public boolean super_onMenuOpened(int a0, Menu a1) {
        return super.onMenuOpened(a0, a1);
    }

    public boolean super_onNavigateUp() {
        return super.onNavigateUp();
    }

    public boolean super_onNavigateUpFromChild(Activity a0) {
        return super.onNavigateUpFromChild(a0);
    }

    public void super_onNewIntent(Intent a0) {
        super.onNewIntent(a0);
    }

    public boolean super_onOptionsItemSelected(MenuItem a0) {
        return super.onOptionsItemSelected(a0);
    }

    public void super_onOptionsMenuClosed(Menu a0) {
        super.onOptionsMenuClosed(a0);
    }

    public void super_onPanelClosed(int a0, Menu a1) {
        super.onPanelClosed(a0, a1);
    }

    public void super_onPause() {
        super.onPause();
    }

    public void super_onPostCreate(Bundle a0) {
        super.onPostCreate(a0);
    }

    public void super_onPostResume() {
        super.onPostResume();
    }

    public void super_onPrepareDialog(int a0, Dialog a1) {
        super.onPrepareDialog(a0, a1);
    }

    public void super_onPrepareNavigateUpTaskStack(TaskStackBuilder a0) {
        super.onPrepareNavigateUpTaskStack(a0);
    }

    public boolean super_onPrepareOptionsMenu(Menu a0) {
        return super.onPrepareOptionsMenu(a0);
    }

    public boolean super_onPreparePanel(int a0, View a1, Menu a2) {
        return super.onPreparePanel(a0, a1, a2);
    }

    public void super_onProvideAssistData(Bundle a0) {
        super.onProvideAssistData(a0);
    }

    public void super_onRestart() {
        super.onRestart();
    }

    public void super_onRestoreInstanceState(Bundle a0) {
        super.onRestoreInstanceState(a0);
    }

    public void super_onResume() {
        super.onResume();
    }

    public Object super_onRetainNonConfigurationInstance() {
        return super.onRetainNonConfigurationInstance();
    }

    public void super_onSaveInstanceState(Bundle a0) {
        super.onSaveInstanceState(a0);
    }

    public boolean super_onSearchRequested() {
        return super.onSearchRequested();
    }

    public void super_onStart() {
        super.onStart();
    }

    public void super_onStop() {
        super.onStop();
    }

    public void super_onTitleChanged(CharSequence a0, int a1) {
        super.onTitleChanged(a0, a1);
    }

    public boolean super_onTouchEvent(MotionEvent a0) {
        return super.onTouchEvent(a0);
    }

    public boolean super_onTrackballEvent(MotionEvent a0) {
        return super.onTrackballEvent(a0);
    }

    public void super_onTrimMemory(int a0) {
        super.onTrimMemory(a0);
    }

    public void super_onUserInteraction() {
        super.onUserInteraction();
    }

    public void super_onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    public void super_onWindowAttributesChanged(WindowManager.LayoutParams a0) {
        super.onWindowAttributesChanged(a0);
    }

    public void super_onWindowFocusChanged(boolean a0) {
        super.onWindowFocusChanged(a0);
    }

    public void super_startActivity(Intent a0) {
        super.startActivity(a0);
    }

    public void super_startActivityForResult(Intent a0, int a1) {
        super.startActivityForResult(a0, a1);
    }

    public void super_onPrepareDialog(int a0, Dialog a1, Bundle a2) {
        super.onPrepareDialog(a0, a1, a2);
    }

    public View super_onCreateView(View a0, String a1, Context a2, AttributeSet a3) {
        return super.onCreateView(a0, a1, a2, a3);
    }

    public Dialog super_onCreateDialog(int a0) {
        return super.onCreateDialog(a0);
    }

    public void super_startActivityForResult(Intent a0, int a1, Bundle a2) {
        super.startActivityForResult(a0, a1, a2);
    }

    public void super_startActivity(Intent a0, Bundle a1) {
        super.startActivity(a0, a1);
    }
}
