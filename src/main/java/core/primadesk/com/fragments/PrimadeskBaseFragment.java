/*
 * Adds setter hooks for host data and an OAuth success listener, both empty unless a subclass
 * overrides them.
 */
package core.primadesk.com.fragments;

public abstract class PrimadeskBaseFragment extends BaseFragment{
	protected GetDataFromActivity mGetDataFromActivity;

	public void setGetDataFromActivity(GetDataFromActivity parListener){};
	
	public void setOAuthSuccesListener(AddProviderOAuthFragment.OAuthSuccesListener parListener){};

}
