/*
 * A queued job that builds one flat view instance for a holder file and definition class. create
 * enters Running mode, then createInstance makes an instance with a generated key and adds every
 * file the definition yields, each in its own system transaction and associated as pended. feed
 * adds or refreshes one changed file when the definition still wants this holder. commit or
 * rollback end in finalyze: on commit pending associations are flushed and the instance is
 * connected to the holder, on rollback its associations are removed; the online status then
 * becomes NONE or FAILED and the server leaves its mode.
 */
package com.beldevex.server.plugins.kernel.flatviews;

import com.beldevex.server.srvapi.IBasicServer;
import com.beldevex.server.srvapi.IIdGenerator;
import com.beldevex.server.srvapi.IServer;
import com.beldevex.server.srvapi.ISrvSmartTranFactory;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.flatviews.IFlatViewDef;
import com.beldevex.server.srvapi.flatviews.IFlatViewFileSystemConnector;
import com.beldevex.server.srvapi.flatviews.IFlatViewInstance;
import com.beldevex.server.srvapi.flatviews.IFlatViewsManager;
import com.beldevex.server.srvapi.flatviews.IQueuedCreator;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Set;

public class FlatViewsCreator implements IQueuedCreator.IThing {
    IServer m_server;
    /**
     * Set by initialize; finalyze does nothing while it is false, so a job whose mode was never
     * entered skips all cleanup.
     */
    boolean isModeEntered;
    private final Class m_flatViewDefClass;
    private final long m_holderId;
    IFlatViewInstance m_instance;
    
    public long getInstanceId(){
        return m_instance.getInstanceId();
    }
    
    public IFlatViewInstance getInstance(){
        return m_instance;
    }
    
    /**
     * The transaction is pushed before the system user, and popTransaction pops them in reverse
     * order.
     */
    protected void pushSystemTransaction(){
        ISrvSmartTranFactory.Helper.push();
        ICurrentUser.Helper.pushSystem();
    }
    protected void commitTransaction(){
        ISrvSmartTranFactory.Helper.commit();
    }
    protected void popTransaction(){
        ICurrentUser.Helper.popUser();
        ISrvSmartTranFactory.Helper.pop();
    }

    
    /**
     * Pops a transaction after entering Running mode; finalyze pushes one back just before
     * leaveMode, mirroring this pop.
     */
    void initialize(){
        m_server.enterMode(IBasicServer.Mode.Running);
        ISrvSmartTranFactory.Helper.pop();
        isModeEntered = true;
    }

    /**
     * txt becomes part of the pattern, so braces or apostrophes in it are read as MessageFormat
     * syntax; ("Start", 5, Foo) gives "Start; holder=5 class=Foo".
     */
    public static String getTraceText(String txt, long holderId, Class flatViewDefClass) {
        String traceText = txt+"; holder={0} class={1}" ; //$NON-NLS-1$
        return MessageFormat.format(traceText, holderId, flatViewDefClass.getSimpleName());

    }
    
    public static String getTraceText(String txt, long holderId, Class flatViewDefClass, long id) {
        String traceText = txt+"; holder={0} class={1} id={2}" ; //$NON-NLS-1$
        return MessageFormat.format(traceText, holderId, flatViewDefClass.getSimpleName(), id);

    }

    public String getTraceText(String txt) {
        return getTraceText(txt, m_holderId, m_flatViewDefClass);
    }
    
    

    /***
    * On commit connects the instance with the holder, otherwise deassociates files from the instance.
    * Then sets OnlineStatus into IFlatViewsManager.
    * @param bCommit - TRUE to commit, FALSE to roll back
    */
    public void finalyzeInstance(boolean bCommit){
        ApiAlgs.getLog(this).trace(getTraceText("Finialyze instance creation, ok="+bCommit)); //$NON-NLS-1$
        IFlatViewsManager fvm = ApiStack.getInterface(IFlatViewsManager.class);
        IFlatViewFileSystemConnector fsc = ApiStack.getInterface(IFlatViewFileSystemConnector.class);
        // Becomes true only after the transaction commits; the finally block uses it to choose
        // NONE or FAILED.
        boolean bDone = false;
        pushSystemTransaction();
        try{
            if(bCommit){
                // all newly associated instances now visible to update
                fsc.flushPendingAssociations();
                fsc.connectInstance(m_holderId, m_instance);
                
            } else{
                // m_instance is null when createInstance failed before getting its instance.
                if (null != m_instance){
                    try{
                        fsc.deassociateInstance(m_instance.getInstanceId());
                    }catch(Throwable t){
                        ApiAlgs.getLog(this).warn(getTraceText("deassociateInstance problem "), t);
                    }
                }
            }
            commitTransaction();
            bDone = true;
        }finally{
            // Status is set after the transaction is popped; a rollback always ends in FAILED, as
            // does a commit that threw.
            popTransaction();
            if (bCommit && bDone){
                ApiAlgs.getLog(this).trace(getTraceText("Instance connected:"+m_instance.getInstanceId())); //$NON-NLS-1$
                fvm.setOnlineStatus(m_holderId, m_flatViewDefClass, IFlatViewsManager.OnlineStatus.NONE);
            } else{
                fvm.setOnlineStatus(m_holderId, m_flatViewDefClass, IFlatViewsManager.OnlineStatus.FAILED);
                ApiAlgs.getLog(this).trace(getTraceText("Instance failed")); //$NON-NLS-1$
            }
        }
        
    }
    
    void finalyze(boolean bCommit){
        ApiAlgs.getLog(this).trace("Start finalization");
        if(!isModeEntered){
            return;
        }
        try{
            // Any failure is logged and not propagated, so once mode was entered the server always
            // leaves it.
            finalyzeInstance(bCommit);
        }
        catch(Throwable t){
            ApiAlgs.getLog(this).error("Error fianyzing instance", t);
        }
        ISrvSmartTranFactory.Helper.push();
        m_server.leaveMode();
    }
    /***
     * @param holderId - id of the holder (see FlatViewFileSystemConnector)
     * @param flatViewDefClass - flat view definition class
     */
    public FlatViewsCreator(long holderId, Class flatViewDefClass) {
        m_holderId = holderId;
        m_flatViewDefClass = flatViewDefClass;
        // The server is looked up once here and reused by initialize and finalyze.
        m_server = (IServer) ApiStack.getInterface(IServer.class);
    }

    /**
     * Creates a new flat view instance and fills it with the files of the holder,
     * associating each of them with the instance.
     */
    public void createInstance() {
        IFlatViewFileSystemConnector fcs = ApiStack.getInterface(IFlatViewFileSystemConnector.class);
        IFlatViewDef def = fcs.getByClass(m_flatViewDefClass);
        // The pattern puts the class {1} before the holder {0}, so holder 5 with class Foo names
        // the thread "instance r-c Foo:5".
        Thread.currentThread().setName(MessageFormat.format("instance r-c {1}:{0}",m_holderId, m_flatViewDefClass.getSimpleName())); //$NON-NLS-1$
        ApiAlgs.getLog(this).trace(MessageFormat.format("Starting instance creation holder={0} class={1}", m_holderId, m_flatViewDefClass.getSimpleName())); //$NON-NLS-1$
        IIdGenerator gen = (IIdGenerator) ApiStack.getInterface(IIdGenerator.class);
        // The instance is created with a fresh generated key before any transaction is pushed.
        m_instance = def.getNewFlatViewInstance(gen.getKey(), m_holderId);
        
        pushSystemTransaction();
        try{
            Iterator<Long> iter = def.getNewInstanceFileIterator(m_holderId);
            try{
                while (iter.hasNext()){
                    Long id = iter.next();
                    // Each file gets its own nested system transaction, committed on its own.
                    pushSystemTransaction();
                    try{
                        ApiAlgs.getLog(this).trace(getTraceText(MessageFormat.format("Adding id={0} instanceId={1}", id, m_instance.getInstanceId()))); //$NON-NLS-1$
                        m_instance.add(id);
                        // Pended, so these associations only become visible when finalyzeInstance
                        // flushes them on commit.
                        fcs.associateInstance(id, m_instance.getInstanceId(), true);
                        commitTransaction();
                    }finally{
                        popTransaction();
                    }
                }
                ApiAlgs.getLog(this).trace(MessageFormat.format("Iterator ended holder={0} class={1}", m_holderId, m_flatViewDefClass.getSimpleName())); //$NON-NLS-1$
            }
            finally{
                // The iterator is closed even when adding a file throws.
                IFlatViewDef.Helper.closeIterator(iter);
            }
            
        }finally{
            popTransaction();
        }
        
        
    }


	@Override
	public void commit() {
		finalyze(true);
	}

	@Override
	public void create() {
        // Order matters: initialize sets isModeEntered, without which finalyze skips cleanup after
        // createInstance.
        initialize();
        createInstance();
	}

	@Override
	public void feed(final Object obj) {
		// obj must be a Long file id; any other type throws ClassCastException before a
		// transaction is pushed.
		final long id = ((Long)obj).longValue();
		try{
	        pushSystemTransaction();
	    	final IFlatViewFileSystemConnector fsc = ApiStack.getInterface(IFlatViewFileSystemConnector.class);
	        final IFlatViewDef def = fsc.getByClass(m_flatViewDefClass);
	        // if changed file needs to be registered with instance
	        final Set<Long> wantedHolders = def.getWantedHolders(id);
	        // Files whose wanted holders no longer include this one are left untouched; the
	        // isAssociated check prevents duplicate association documents, since associateInstance
	        // does not check for them.
	        if(wantedHolders.contains(m_holderId)){
	        	// file should be associated
	            if(fsc.isAssociated(m_instance.getInstanceId(), id))
	            	// file already associated with the instance
	            	// so just update fields
	            	m_instance.update(id);
	            else {
	            	// file was not associated with instance
	            	// add to instance
	            	m_instance.add(id);
	            	// associate with instance
	            	fsc.associateInstance(id, m_instance.getInstanceId(), true);
	            }
	        }

	        commitTransaction();
		}finally{
	        popTransaction();
		}
	}

	@Override
	public void rollback(final Throwable t) {
		// Ends the job through finalyze(false), which removes the instance's associations and
		// marks the status FAILED.
		finalyze(false);
	}
}
