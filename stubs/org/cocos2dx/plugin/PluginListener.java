// Stand-in for the Cocos2d-x plug-in framework's activity listener: the members that PluginAdmob implements.
package org.cocos2dx.plugin;

import android.content.Intent;

public interface PluginListener {
    void onResume();
    void onPause();
    void onDestroy();
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
