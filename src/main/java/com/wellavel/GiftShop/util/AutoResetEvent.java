package com.wellavel.GiftShop.util;

/**
 * Synchronization event that releases one waiter when set and resets itself
 * as soon as that waiter proceeds.
 */
public class AutoResetEvent
{
    /** synchronization conditional */
    private final Object monitor = new Object();
    
    /** open/set flag */
    private volatile boolean open = false;
    
    /**
     * Constructor.
     * 
     * @param open
     *            - open/set flag
     */
    public AutoResetEvent(boolean open) {
        this.open = open;
    }
   
    /**
     * Wait until the event is set or the interval elapses, whichever comes
     * first, then reset the event.
     * 
     * @param interval
     *            - maximum time to wait, in milliseconds
     */
    public void wait(int interval) 
    {
    	synchronized (monitor) 
        {          
            // The loop ends once open is true, either from set() or from the forced flag after one
            // wait returns. An interrupt ends the wait at once and stays set on the thread; any
            // other exception during the wait skips that flag and waits again.
            while (!this.open) 
            {             
                try {
                                        	
                    // An interval of 0 waits until notified.
                    monitor.wait(interval);    
                    
                    this.open = true;
                    
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (Exception e) {                	
                }
            }
                
            // Auto-reset, so the next waiter blocks until the next set().
            this.open = false;            
        }
    }
    
    /**
     * Set the event, releasing one waiter.
     */
    public void set() 
    {
        synchronized (monitor) 
        {
            this.open = true;           
            monitor.notify();
        }
    }
   
    /**
     * reset the event.
     */
    public void reset() {
        this.open = false;
    }
}
