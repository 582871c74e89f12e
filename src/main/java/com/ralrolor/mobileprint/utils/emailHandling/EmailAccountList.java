/*
 * Keeps the mail accounts that Simple XML writes inline as repeated account elements. Every lookup
 * and each check in add compares decrypted names or emails ignoring case. Each probe therefore
 * calls the account getters, which decrypt and may encrypt plaintext fields in place. add
 * validates before appending, update replaces the entry whose email matches or appends, and
 * setAndroidAccount swaps out the account flagged as the Android one.
 */
package com.ralrolor.mobileprint.utils.emailHandling;

import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class EmailAccountList {

	@ElementList(inline = true, required = false)
	private ArrayList<EmailAccount> accounts = new ArrayList<EmailAccount>();

	public ArrayList<EmailAccount> getEmailAccountList() {
		return accounts;
	}

	public void setEmailAccountList(ArrayList<EmailAccount> accounts) {
		this.accounts = accounts;
	}

	/**
	 * Result codes of add; they are private, so outside callers see only the numbers 0 to 5.
	 */
	private static final int ADD_SUCCESS = 0;

	private static final int ADD_ERROR_EMAIL_EXISTS = 1;

	private static final int ADD_ERROR_EMAIL_INVALID = 2;

	private static final int ADD_ERROR_ACCOUNTNAME_EXISTS = 3;

	private static final int ADD_ERROR_ACCOUNTNAME_INVALID = 4;

	private static final int ADD_ERROR_GENERIC = 5;

	/**
	 * Checks run in this order, so the first failure wins: an account whose name and email both
	 * already exist gets ADD_ERROR_ACCOUNTNAME_EXISTS (3), not ADD_ERROR_EMAIL_EXISTS (1).
	 */
	public int add(EmailAccount newAccount) {
		if (newAccount == null)
			return ADD_ERROR_GENERIC;

		if (newAccount.getAccountName() == null
				|| newAccount.getAccountName().equalsIgnoreCase(""))
			return ADD_ERROR_ACCOUNTNAME_INVALID;

		if (getByAccountName(newAccount.getAccountName()) != null)
			return ADD_ERROR_ACCOUNTNAME_EXISTS;

		if (newAccount.getEmail() == null
				|| newAccount.getEmail().equalsIgnoreCase(""))
			return ADD_ERROR_EMAIL_INVALID;

		if (getByEmail(newAccount.getEmail()) != null)
			return ADD_ERROR_EMAIL_EXISTS;

		return accounts.add(newAccount) ? ADD_SUCCESS : ADD_ERROR_GENERIC;
	}

	/**
	 * An index at or past the size is only logged, and ArrayList.get still throws
	 * IndexOutOfBoundsException; a negative index throws without the log.
	 */
	public EmailAccount get(int index) {
		if (index >= accounts.size())
			Log.e(Constants.LOG_TAG, "EmailAccountList::get OutOfBounds");
		return accounts.get(index);
	}

	public void removeAll() {
		accounts.clear();
	}

	/**
	 * Returns the first account whose decrypted email matches ignoring case; a null argument never
	 * matches, so the result is then null.
	 */
	public EmailAccount getByEmail(String email) {
		Iterator<EmailAccount> itr = accounts.iterator();
		EmailAccount emailAccount = null;
		while (itr.hasNext()) {
			emailAccount = itr.next();
			if (emailAccount.getEmail().equalsIgnoreCase(email))
				return emailAccount;
		}
		return null;
	}

	public EmailAccount getByAccountName(String accountName) {
		Iterator<EmailAccount> itr = accounts.iterator();
		EmailAccount emailAccount = null;
		while (itr.hasNext()) {
			emailAccount = itr.next();
			if (emailAccount.getAccountName().equalsIgnoreCase(accountName))
				return emailAccount;
		}
		return null;
	}

	public EmailAccount remove(int index) {
		return accounts.remove(index);
	}
	
	
	// remove and return number of removed email accounts with securityType of NONE
	public int removeUnsafe(){
		// Removing through the iterator keeps the loop valid; calling accounts.remove here would
		// make the next itr.next() throw ConcurrentModificationException.
		Iterator<EmailAccount> itr = accounts.iterator();
		EmailAccount ea = null;
		int count = 0;
		
		// print size of email accounts before iteration
		Log.d(Constants.LOG_TAG, "EmailAccountList:removeUnsafe:: size before = " + (accounts != null ? String.valueOf(accounts.size()) : " accounts is null"));
		
		while(itr.hasNext()){
			ea = itr.next();
			
			Log.d(Constants.LOG_TAG, "EmailAccountList:: removeUnsafe emailAccount instance " + ea.getAccountName());
			
			// no security -> remove it
			if(ea.getSecurity() == EmailAccount.SECURITY_NONE){
				count++;
				itr.remove();
			}			
		}
		// print size of email accounts after iteration
		Log.d(Constants.LOG_TAG, "EmailAccountList:removeUnsafe:: size after = " + (accounts != null ? String.valueOf(accounts.size()) : " accounts is null"));
		
		return count;
	}

	public int size() {
		return accounts.size();
	}

	/**
	 * Get the index in Array
	 * 
	 * @param emailAccount
	 * @return -1 if not Found
	 */
	private int indexOf(EmailAccount emailAccount) {
		int i = 0;
		for (i = 0; i < accounts.size(); i++) {
			// EmailAccount.equals compares decrypted emails ignoring case, so this finds the
			// account with the same address, not the same instance.
			if (emailAccount.equals(accounts.get(i)))
				return i;
		}
		return -1;
	}

	/**
	 * Add or Edit EmailAccount
	 * 
	 * @param emailAccount
	 */
	public void update(EmailAccount emailAccount) {
		// Null accounts and accounts with an empty decrypted email are ignored without notice. An
		// edit keeps the entry's position, while an add goes to the end.
		if (emailAccount == null
				|| emailAccount.getEmail().equalsIgnoreCase(""))
			return;

		int index = indexOf(emailAccount);
		if (index >= 0)
			// edit
			accounts.set(index, emailAccount);
		else
			// add
			accounts.add(emailAccount);
	}
	
	public EmailAccount getAndroidAccount() {
		for(EmailAccount account : accounts) {
			if(account.isAndroidAccount()) {
				return account;
			}	
				
		}
		
		return null;
	}
	
	/**
	 * Only the first flagged entry is removed. The new account is appended at the end whether or
	 * not it is flagged, and a null account just removes the old one.
	 */
	public void setAndroidAccount(EmailAccount account) {
		
		int index = -1;
		if(accounts != null) {
			for(int i = 0; i < accounts.size(); i++) {
				if(accounts.get(i).isAndroidAccount()) {
					index = i;
					break;
				}
			}	
		}
				
		if(index >= 0) {
			accounts.remove(index);
		}
		
		if(account != null) {
			accounts.add(account);
		}
	}
	
}
