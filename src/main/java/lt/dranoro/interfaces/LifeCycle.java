/*
 * Declares the lifecycle callbacks, including Bundle state save and restore, that MemoryManager
 * implements so that onDestroy can run its cleanup.
 */
package lt.dranoro.interfaces;

import android.os.Bundle;

/**
 * Interface that all Activities, Fragments and managers that should implement life-cycle
 * methods are implementing.
 */
public interface LifeCycle {

    public void onResume();

    public void onPause();

    public void onStop();

    public void onDestroy();

    public void onRestoreInstanceState(Bundle savedInstanceState);

    public void onSaveInstanceState(Bundle bundle);

}
