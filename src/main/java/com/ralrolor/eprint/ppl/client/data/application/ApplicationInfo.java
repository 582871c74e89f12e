package com.ralrolor.eprint.ppl.client.data.application;

import com.ralrolor.eprint.ppl.client.data.ApplicationData;

/**
 * Where this application is found in the store: server type 2 is the store application's own
 * link, 1 its web page. Other types have no URL.
 */
public class ApplicationInfo extends AbstractApplicationInfo
{
   @Override
   public String getApplicationUrl(int serverType)
   {
      String packageName = ApplicationData.getInstance().getPackageName();
      switch (serverType)
      {
         case 1:
            return "https://play.google.com/store/apps/details?id=" + packageName;
         case 2:
            return "market://details?id=" + packageName;
         default:
            return null;
      }
   }
}
