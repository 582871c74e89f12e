/*
 * Body of the directory listing response. Unknown elements are skipped, and a missing directories
 * element leaves getDirectoryList returning null.
 */
package com.ralrolor.eprint.ppl.client.operations.provider;

import com.ralrolor.eprint.ppl.client.data.directory.DirectoryList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class ProviderEnvelopeBody
{
	@Element(name="directories", required=false)
	private DirectoryList directoryList;


	public DirectoryList getDirectoryList()
	{
		return directoryList;
	}
}
