/*
 * Exposes the memory, network and task managers through getMM, getNM and getTM, so one reference
 * reaches all three.
 */
package lt.dranoro.interfaces;

import lt.dranoro.memory.MemoryManager;
import lt.dranoro.network.NetworkManager;
import lt.dranoro.tasks.TaskManager;

/**
 * This interface provides access to controlling managers (TM, NM, MM).
 */
public interface Managers {

    public MemoryManager getMM();

    public NetworkManager getNM();

    public TaskManager getTM();

}
