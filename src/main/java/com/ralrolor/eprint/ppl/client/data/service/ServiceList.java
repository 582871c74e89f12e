package com.ralrolor.eprint.ppl.client.data.service;

import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Contains a list of service.
 */
@Root(strict = false)
public class ServiceList {
	/** List of services */
	@ElementList(inline = true, required = false)
	private ArrayList<Service>	services	= new ArrayList<Service>();

	public ArrayList<Service> getServices() {
		return services;
	}

	public void setServices(ArrayList<Service> services) {
		this.services = services;
	}

	public boolean add(Service service) {
		return services.add(service);
	}

	public Service get(int index) {
		return services.get(index);
	}

	/**
	 * Compares id and directory case-insensitively, unlike Service.equals, which is
	 * case-sensitive. Skips null entries and entries missing either key. Returns null when either
	 * argument is null or nothing matches.
	 */
	public Service get(String id, String directoryid) {
		Service s = null;

		if (id != null && directoryid != null) {
			for (int i = 0; i < services.size(); i++) {
				if (services.get(i) == null || services.get(i).getId() == null || services.get(i).getDirectoryId() == null)
					continue;

				if (services.get(i).getId().equalsIgnoreCase(id) && services.get(i).getDirectoryId().equalsIgnoreCase(directoryid))
					return services.get(i);
			}
		} else
			Log.e(Constants.LOG_TAG, "ServiceList::get directoryid or serviceid is null");

		return s;
	}

	/**
	 * Check if there is at least one service marked as favorite or that was used in the phone.
	 * 
	 * @return
	 */
	public boolean haveShortcuts() {
		if (services == null)
			return false;

		// Same test as Service.isLastUsedOrFavorite, with null entries skipped.
		for (Service service : services) {
			if (service != null && (service.isFavorite() || service.getLastTimeUsed() > 0))
				return true;
		}
		return false;
	}

	/**
	 * Clear favorite mark and last time used for each service.
	 */
	public void clearFavoritesAndLastUsed() {
		// Unlike haveShortcuts, this does not skip null entries: every entry must be non-null.
		for (Service service : services) {
			if (service.isFavorite())
				service.setFavorite(false);

			if (service.getLastTimeUsed() > 0)
				service.setLastTimeUsed(0);
		}
	}

	public Service remove(int index) {
		return services.remove(index);
	}

	public boolean remove(Service service) {
		boolean result = false;
		// Removes only the first entry equal by id and directory.
		int index = indexOf(service);
		if (index != -1) {
			services.remove(index);
			result = true;
		}
		return result;
	}

	public int size() {
		return services.size();
	}

	public int indexOf(Service service) {
		for (int i = 0; i < services.size(); i++) {
			// Uses Service.equals, so matching is by exact id and directory. service must be
			// non-null.
			if (service.equals(services.get(i)))
				return i;
		}
		return -1;
	}

	/**
	 * Copy all service from the given list into this list.
	 */
	public void addAll(ServiceList serviceList) {
		if (serviceList != null) {
			// Adds the same Service objects without copying them and without checking for
			// duplicates.
			for (int i = 0; i < serviceList.size(); i++)
				services.add(serviceList.get(i));
		}
	}

	/**
	 * Update a service list or add new one.
	 * 
	 * @param service
	 */
	public void update(Service service) {
		// Replaces the first entry with the same id and directory, otherwise appends.
		int index = indexOf(service);
		if (index >= 0) {
			services.set(index, service);
		} else {
			services.add(service);
		}
	}

	/**
	 * Remove all services that belong to the given directory *type* and persist the services.
	 * 
	 * @param directoryType
	 */
	public void removeServicesFromDirectoryType(String directoryType) {
		// Collected first and removed after the loop, because removing inside the for-each would
		// throw ConcurrentModificationException.
		ArrayList<Service> removeList = new ArrayList<Service>();

		for (Service service : services) {
			// ENTERPRISE removes enterprise services, and PPL removes both PPL and PARTNER
			// services. Any other type removes nothing. directoryType must be non-null.
			if (directoryType.equals("ENTERPRISE")) {
				if (service != null && service.getDirectory() != null && service.getDirectory().getType() != null) {
					if (service.getDirectory().getType().equals("ENTERPRISE"))
						removeList.add(service);
				}
			} else {
				if (service != null && service.getDirectory() != null && service.getDirectory().getType() != null) {
					if (directoryType.equals("PPL"))
						if (service.getDirectory().getType().equals("PPL") || service.getDirectory().getType().equals("PARTNER"))
							removeList.add(service);
				}
			}
		}

		for (Service serviceToRemove : removeList)
			remove(serviceToRemove);

		// Persists the services even when nothing was removed.
		ApplicationData.getInstance().persist(ApplicationData.PersistenceType.SERVICES);
	}
}
