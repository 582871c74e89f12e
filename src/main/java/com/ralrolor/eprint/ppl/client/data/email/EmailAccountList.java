/*
 * Keeps the list of email accounts for XML storage with Simple XML, with accounts written as
 * inline elements. Lookups go through the EmailAccount getters, so every comparison decrypts each
 * stored account and matches ignoring case. add checks the account name and then the email, and
 * returns the first failing rule as one of the ADD_ codes. update and indexOf match accounts by
 * email through EmailAccount.equals, and setAndroidAccount swaps out the first flagged account for
 * a new one.
 */
package com.ralrolor.eprint.ppl.client.data.email;

import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class EmailAccountList
{
    /**
     * Result codes of add; zero is success and each other value names the first check that failed.
     */
    public static final int ADD_SUCCESS = 0;
    public static final int ADD_ERROR_EMAIL_EXISTS = 1;
    public static final int ADD_ERROR_EMAIL_INVALID = 2;
    public static final int ADD_ERROR_ACCOUNTNAME_EXISTS = 3;
    public static final int ADD_ERROR_ACCOUNTNAME_INVALID = 4;
    public static final int ADD_ERROR_GENERIC = 5;
    
    @ElementList(inline=true, required=false)
    private ArrayList<EmailAccount> accounts = new ArrayList<EmailAccount>();

    public ArrayList<EmailAccount> getEmailAccountList() {
        return accounts;
    }

    /**
     * @param accounts the accounts to set
     */
    public void setEmailAccountList(ArrayList<EmailAccount> accounts) {
        this.accounts = accounts;
    }

    /**
     * Checks run in a fixed order: empty name gives 4, an existing name gives 3, empty email gives
     * 2, an existing email gives 1; so a new "Work" account when "work" exists returns 3 before
     * its email is looked at.
     */
    public int add(EmailAccount account)
    {
        if(account==null) return ADD_ERROR_GENERIC;
        if(account.getAccountName()==null || account.getAccountName().equalsIgnoreCase(""))
            return ADD_ERROR_ACCOUNTNAME_INVALID;
        if(this.getByAccountName(account.getAccountName())!=null)
            return ADD_ERROR_ACCOUNTNAME_EXISTS;
        if(account.getEmail()==null || account.getEmail().equalsIgnoreCase("") )
            return ADD_ERROR_EMAIL_INVALID;
        if(this.getByEmail(account.getEmail())!=null)
            return ADD_ERROR_EMAIL_EXISTS;

        if(accounts.add(account)) 
            return ADD_SUCCESS;
        else
            return ADD_ERROR_GENERIC;
    }
    
    public EmailAccount get(int index)
    {
        // An index past the end is only logged; accounts.get still throws
        // IndexOutOfBoundsException, and a negative index is not logged at all.
        if(index>=accounts.size()) Log.e(Constants.LOG_TAG, "EmailAccountList::get OutOfBounds");
        return accounts.get(index);
    }
    
    public void removeAll()
    {
        accounts.clear();
    }
    
    /**
     * Returns the first account whose decrypted address equals the argument ignoring case, or
     * null.
     */
    public EmailAccount getByEmail(String email)
    {
        for (EmailAccount account : accounts) {
            if(account.getEmail().equalsIgnoreCase(email)) return account;
        }
        return null;        
    }
    
    public EmailAccount getByAccountName(String accountName)
    {
        for (EmailAccount account : accounts) {
            if(account.getAccountName().equalsIgnoreCase(accountName)) return account;
        }
        return null;        
    }    

    public EmailAccount remove(int index)
    {
        return accounts.remove(index);
    }

    /**
     *
     * @return the number of email accounts removed.
     */
    public int removeUnsafe()
    {
       int count = 0;
       Log.d(Constants.LOG_TAG, "EmailAccountList:removeUnsafe:: size before = " + (this.accounts != null ? this.accounts.size() : " accounts is null"));

        for (final Iterator<EmailAccount> iter = accounts.iterator(); iter.hasNext();)
        {
            EmailAccount emailAccount = iter.next();
            Log.d(Constants.LOG_TAG, "EmailAccountList:: removeUnsafe emailAccount instance " + emailAccount.getAccountName());
            if ( emailAccount.getSecurity() == EmailAccount.SECURITY_NONE)
            {
               count++;
               iter.remove();
            }
        }
       Log.d(Constants.LOG_TAG, "EmailAccountList:removeUnsafe:: size after = " + (this.accounts != null ? this.accounts.size() : " accounts is null"));
       return count;
    }

    public int size()
    {
        return accounts.size();
    }

    /**
     * Matches through EmailAccount.equals, so the result is the first account with the same
     * address ignoring case, or -1.
     */
    public int indexOf(EmailAccount account)
    {
        for (int i = 0; i < accounts.size(); i++)
        {
            if(account.equals(accounts.get(i)))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Replaces the account with the same address in place, or appends it; an account with an empty
     * address is ignored.
     */
    public void update(EmailAccount account)
    {
        if(account == null || account.getEmail().equalsIgnoreCase("")) return;
        int index = indexOf(account);
        if(index>=0)
            accounts.set(index, account);
        else
            accounts.add(account);
    }

    public EmailAccount getAndroidAccount()
    {
        for (EmailAccount account : accounts)
        {
           if(account.isAndroidAccount()) return account;
        }
        return null;
    }

    /**
     * Removes only the first flagged account, then appends the new one at the end; a null argument
     * just removes the flagged account.
     */
    public void setAndroidAccount(EmailAccount emailAccount)
    {
        int index = -1;
        if(accounts != null)
        {
            for (int i = 0; i < accounts.size(); i++)
            {
               if(accounts.get(i).isAndroidAccount()){
                   index = i;
                   break;
               }
            }
        }
        
        if(index>=0)
        {
            accounts.remove(index);
        }
        
        if(emailAccount!=null)
        {
            accounts.add(emailAccount);
        }
    }

}
