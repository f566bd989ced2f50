/*
 * Builds one ChapterInfo per chapter, numbered from 1, and reads each "chapter-N" storage entry
 * for its finished flag. A missing or unparsable entry leaves the chapter unfinished.
 */
package lanrenex.tupsu.core.chapter;

import java.util.ArrayList;
import java.util.List;

import playn.core.Json;
import playn.core.PlayN;
import playn.core.json.JsonParserException;

public class ChapterData {
	public List<ChapterInfo> chapters = new ArrayList<ChapterInfo>(0);

	public ChapterData(int chaptersCount){
		for(int i=1;i<=chaptersCount;i++){
			ChapterInfo chapterInfo = new ChapterInfo();
			
			String resource = PlayN.storage().getItem("chapter-" + i);
			if(resource != null) {
				try{
					Json.Object levelData = PlayN.json().parse(resource);
					if(levelData.containsKey("finished")) chapterInfo.finished = levelData.getBoolean("finished");
				}catch(JsonParserException jsonEx){}
			}

			// A chapter is locked while the one before it is unfinished. For i=3 this checks
			// chapters.get(1), which is chapter 2. Chapter 1 is never locked and chapter 4 is
			// always open.
			if (i>1) chapterInfo.locked = !chapters.get(i -1 -1).finished;
			if (i==4) chapterInfo.locked = false;
			
			
			chapters.add(chapterInfo);
		}
	}
	
	public class ChapterInfo {
		public boolean finished = false;
		public boolean locked = false;
	}
}
