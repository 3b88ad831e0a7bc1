/*
 * Estimates how much resource data needs downloading by comparing a local and a server resource
 * list, read one item per line. InitLocalResList fills a path-keyed map with the local items that
 * pass isPreUpdate. InitServerResList then adds each qualifying server item's size to allSize, and
 * also to an update total when the local entry is absent or its md5 differs. That total is stored
 * in megabytes in size and ProgressValueManager.UnityResSize. The map is cleared afterward, so the
 * local list must be loaded first, and loaded again before any repeated comparison.
 */
package my.alvinex.common.data;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import my.alvinex.common.data.version.base.UnityResItem;
import my.alvinex.common.ui.ProgressValueManager;
import my.alvinex.common.utility.WZDebug;
import my.alvinex.common.utility.file.FileUtils;

public class UnityUpdateResourceData {
	/**
	 * Local items keyed by file path; a later line with the same path replaces the earlier one.
	 */
	Map<String,UnityResItem> dic = new HashMap<>();
	public float size = 0;
	/**
	 * Only ever increased, so it keeps accumulating across calls to InitServerResList.
	 */
	public long allSize = 0;
	
	UnityResItem itemCache = null;
	public void InitLocalResList(InputStream inputStream)
	{
		try 
		{
			//to utf8
			InputStreamReader isr = new InputStreamReader(inputStream ,"UTF8");
			BufferedReader br = new BufferedReader(isr);
			String line = null; 
			while((line = br.readLine())!=null)
			{
				try
				{
					UnityResItem item = new UnityResItem(line);
					if (isPreUpdate(item)) {
						dic.put(item.filePath, item);
					}
				}
				catch(Exception e)
				{
					// A local line that fails to parse is dropped without stopping the read.
					continue;
				}
			}
			inputStream.close();
		} 
		catch (Exception e) 
		{
			WZDebug.LogError("E:"+ e.getMessage());
			try
			{
				inputStream.close();
			}
			catch (Exception closeError)
			{
			}
		}		
	}
	
	public void InitServerResList(InputStream inputStream)
	{
		InputStreamReader isr = new InputStreamReader(inputStream);
		BufferedReader br = new BufferedReader(isr);
		String line = null; 
		long updateLen = 0;
		try 
		{
			while((line = br.readLine())!=null)
			{
				 // One item object is reused for every server line, so it is never stored in the
				 // map. Its path is cleared first, so a line that does not parse is skipped.
				 if (itemCache==null) 
				 	itemCache = new UnityResItem(line);
				 itemCache.filePath = "";
			     try
			     {
			    	 itemCache.Parse(line);			    	 
			     }
			     catch(Exception e)
			     {
			     }
			    
			     if (!isPreUpdate(itemCache)) {
			    	 continue;
			     }
			     
			    // A 2048-byte server item whose local md5 differs adds 2048 to both totals, while
			    // a matching md5 adds it only to allSize.
			    if (dic.containsKey(itemCache.filePath)) {    	
		    		if (!dic.get(itemCache.filePath).md5.equals(itemCache.md5))
		    			updateLen += itemCache.fileSize;
		    		allSize += itemCache.fileSize;
		    	}else{
		    		updateLen += itemCache.fileSize;
		    		allSize += itemCache.fileSize;
		    	}
			     		
			}
			ProgressValueManager.UnityResSize = size = FileUtils.bytesToMB(updateLen);
		    inputStream.close();	        
		    if (dic!=null)
		    	dic.clear();
		} 
		catch (Exception e) 
		{
			WZDebug.LogError("E:"+ e.getMessage());
		}
					
	}
	
	private boolean isPreUpdate(UnityResItem item)
	{
		boolean isPreUpdate = false;
		if (item == null || item.filePath.isEmpty()) {
			return false;
		}
		// a negative flag means the decision is made from the file path
		if(item.isNeedPreUpdate < 0)
		{
			isPreUpdate = item.filePath.contains("ScaleMap")
					|| item.filePath.contains("byte")
					|| item.filePath.contains("Android/")
					|| item.filePath.contains("iOS/")
					|| item.filePath.contains("SceneRes")
					|| item.filePath.contains("ResourceRes");
		}else if(item.isNeedPreUpdate == 1)
		{
			isPreUpdate = true;;
		}
		// A flag of zero, or any non-negative value other than 1, gives false.
		return isPreUpdate;
	}
	
}
