package downloader;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class MyDownloadFileLister2 {

	List<File> downloadlist = new ArrayList<File>();
	String currentdir;
	List<String> suff;
	
	/**
	 * Scans the files of rootdir and of the subdirectories one level below it and returns matches
	 * relative to it, e.g. "FU1/FU1.svl". Names are lowercased before the suffix test, so suffixes
	 * must be lowercase. Repeated calls append to the same list.
	 */
	List<File> getList(File rootdir,List<String> suffixes){
		suff=suffixes;
		// the filters never accept anything; they are only used to walk the entries and collect matches
		rootdir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				File newfile = new File(dir,name);
				String lower=name.toLowerCase();

				if(newfile.isDirectory()){
					// The inner filter reads this to prefix each match.
					currentdir=name;
					newfile.list(new FilenameFilter() {
						@Override
						public boolean accept(File dir, String name) {
							String lower=name.toLowerCase();
							for (String suffix : suff) {
							if(lower.endsWith(suffix)){
								downloadlist.add(new File(currentdir,name));
								break;
							}
								
							}
							return false;
						}
					});
				} else {
					for (String suffix : suff) {
						if(lower.endsWith(suffix)){
							downloadlist.add(new File(name));
							break;
						}
							
						}
					
				}
					return false;
			}
		});
		return downloadlist ;
	}
}
