package com.ralrolor.eprint.ppl.client.data.application;

/**
 * Abstract class that contains application info methods such as the application URL
 * for a given server type
 *
 */
public abstract class AbstractApplicationInfo
{
   /**
    * Constructor
    */
   public AbstractApplicationInfo()
   {
   }
    
   /**
    * Subclasses return the application URL for the given int server type.
    */
   public abstract String getApplicationUrl(int serverType);
}
