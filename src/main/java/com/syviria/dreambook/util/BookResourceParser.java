/*
 * Reads a book description XML file with dom4j and fills one shared parser object with the book's
 * settings, resource paths, image markers, course pages, read-through audio and events, which
 * callers then fetch through getters. loadBook clears all collections and then parses environment,
 * resources, courses and events in that order, because course parsing matches pages against the
 * markers that resource parsing has just collected. It then sorts markers and page indexes and
 * derives the cover size. loadResources is a lighter pass that fills only markers and courses.
 * Events are built from groups of actions, and some actions also record a hot point row through
 * DatabaseHelper, using the context given through setContext.
 */
package com.syviria.dreambook.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.Audio;
import com.syviria.dreambook.model.BaseAction;
import com.syviria.dreambook.model.BaseEvent;
import com.syviria.dreambook.model.Button3D;
import com.syviria.dreambook.model.Button3DZone;
import com.syviria.dreambook.model.CardCourse;
import com.syviria.dreambook.model.CommonModel3D;
import com.syviria.dreambook.model.CustomModel3D;
import com.syviria.dreambook.model.Environment;
import com.syviria.dreambook.model.Game;
import com.syviria.dreambook.model.Group;
import com.syviria.dreambook.model.HotPoint;
import com.syviria.dreambook.model.Image2D;
import com.syviria.dreambook.model.Marker;
import com.syviria.dreambook.model.Model3D;
import com.syviria.dreambook.model.OpenUgc;
import com.syviria.dreambook.model.Page;
import com.syviria.dreambook.model.ReadThroughAudio;
import com.syviria.dreambook.model.Region;
import com.syviria.dreambook.model.SceneImage;
import com.syviria.dreambook.model.Size;
import com.syviria.dreambook.model.Touch360SceneEvent;
import com.syviria.dreambook.model.TouchButtonEvent;
import com.syviria.dreambook.model.TouchButtonZoneEvent;
import com.syviria.dreambook.model.TouchModelEvent;
import com.syviria.dreambook.model.TrackedEvent;
import com.syviria.dreambook.model.Vector2D;
import com.syviria.dreambook.model.Vector3D;
import com.syviria.dreambook.model.Video2D;
import com.syviria.dreambook.model.Website;
import com.syviria.dreambook.util.account.DatabaseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * One instance holds the state of the most recently loaded book. Each load clears the collections
 * in place, so the lists and maps returned by the getters are the same objects and are emptied and
 * refilled by the next load rather than replaced.
 */
public class BookResourceParser
{
	/**
	 * Filled by parseEnvironment; clear() resets it through Environment.clear instead of creating
	 * a new object.
	 */
	private Environment environment = null;
	private HashMap<String, String> resourcePaths = null; // 保存绘本使用的所有资源，键值对的形式
	private HashMap<String, BaseEvent> events = null; // 保存绘本所有的事件，键值对的形式
	/**
	 * After loadBook it holds the markers of electronic pages and the markers that no course page
	 * refers to, sorted by page index.
	 */
	private ArrayList<Marker> markers = null;	// 保存绘本的图像标记信息(纸质页的标记解析课程后移到bookMarkers)
	private ArrayList<Marker> bookMarkers = null;	// 保存绘本的所有纸质书的标记(不包括电子页)
	private HashMap<String, ReadThroughAudio> readThroughAudios = null; // 保存绘本课程的通读音频
	/**
	 * One entry is added per course page with a numeric page_index, so an index used by two
	 * courses appears twice; loadBook sorts it ascending.
	 */
	private ArrayList<Integer> pageIndexes = null; // 保存绘本课程的所有页码

	/**
	 * Joined to every resource and marker path by plain string concatenation with no separator
	 * inserted, so "books/b1" + "img/p1.png" gives "books/b1img/p1.png". Only loadBook sets it;
	 * loadResources uses whatever value it already holds.
	 */
	private String basePath = null;
	/**
	 * Book identifier stored with each hot point row written in parseAction; loadBook sets it
	 * before any event is parsed.
	 */
	private String guid = null;
	/**
	 * Not reset by clear(); loadBook sets a 400x400 default only while it is null, then replaces
	 * it with the first marker's image size.
	 */
	private Size coverSize = null; //封面图片的尺寸

	/**
	 * Root of the last parsed document; parseEnvironment, parseResources, parseCourses and
	 * parseEventList read it directly, so it must be set before they run.
	 */
	private Element rootElement = null;
	private Context context = null;

	/**
	 * One CardCourse per course that has a read_through element and at least one pages/page entry.
	 */
	private ArrayList<CardCourse> cardCourses = null;

	/**
	 * Full paths of model and game resources, the two kinds parsed with isPreload true, in
	 * document order.
	 */
	private ArrayList<String> preloadPaths = null;

	/**
	 * Set by parseAudios on each full resource pass and not reset by clear(); loadResources does
	 * not call parseAudios, so it leaves the previous value.
	 */
	private boolean hasAudio = false;

	/**
	 * Shared between parseEventEntries, which resets it for each event, and parseGroup, which sets
	 * it after the first kept action, so the flag carries across all groups of one event.
	 */
	private boolean firstActionTypeSet = false; // 当前事件是否已记录第一个动作类型

	/**
	 * Created on the first call to getInstance, whose synchronized modifier keeps two threads from
	 * each building one.
	 */
	private static BookResourceParser instance = null;

	public synchronized static BookResourceParser getInstance()
	{
		if(instance == null)
		{
			instance = new BookResourceParser();
		}
		
		return instance;
	}

	/**
	 * clear() runs while every field is still null, so each of its null checks skips; the
	 * collections are then created empty.
	 */
	private BookResourceParser() 
	{
		clear();
		environment = new Environment();
		resourcePaths = new HashMap<String, String>();
		events = new HashMap<String, BaseEvent>();
		markers = new ArrayList<Marker>();
		bookMarkers = new ArrayList<Marker>();
		readThroughAudios = new HashMap<String, ReadThroughAudio>();
		pageIndexes = new ArrayList<Integer>();

		cardCourses = new ArrayList<CardCourse>();
		preloadPaths = new ArrayList<String>();

		hasAudio = false;
	}

	// 不解析外部实体，外部引用一律替换为空内容
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver()
	{
		// Returning an empty source for every public or system id makes any external DTD or entity
		// reference read as empty text instead of being fetched.
		public InputSource resolveEntity(String publicId, String systemId)
		{
			return new InputSource(new StringReader(""));
		}
	};

	/**
	 * A null stream means opening failed, e.g. FileInputStream threw for a missing file; a close
	 * failure is only logged so it does not change the parse result.
	 */
	private static void closeQuietly(FileInputStream inputStream)
	{
		if(null != inputStream)
		{
			try
			{
				inputStream.close();
			}
			catch (IOException e)
			{
				Log.e("DreamBook",  "IOException error");
			}
		}
	}

	/**
	 * Light load that clears all collections and then parses only markers and courses, with no
	 * environment, other resources or events. It does not set basePath or guid. A read or parse
	 * failure is logged and leaves every collection empty.
	 */
	@SuppressWarnings("unchecked")
	public void loadResources(String filePath)
	{
		clear();

		SAXReader reader = new SAXReader();
		reader.setEntityResolver(NO_EXTERNAL_ENTITIES);
		Document document = null;
		FileInputStream inputStream = null;
		
		try 
		{
			// Opening inside the try sends a missing file to the generic catch; document then
			// stays null and nothing below runs.
			inputStream = new FileInputStream(filePath);
			document = reader.read(inputStream);
		}
		catch (DocumentException e)
		{
			Log.e("DreamBook",  "DocumentException error");
		}
		catch (Exception e)
		{
			Log.e("DreamBook",  "Exception error");
		}
		finally
		{
			closeQuietly(inputStream);
		}
		
		if(null != document)
		{
			rootElement = document.getRootElement();
			// Only a single resources child is accepted; with zero or several, markers stay empty,
			// although courses are still parsed below.
			List<Element> resources = (List) rootElement.selectNodes("resources");
			if (null != resources && 1 == resources.size())
			{
				Element resourceElement = resources.get(0);

				if (null != resourceElement)
				{
					parseMarkers(resourceElement);
				}
			}
			// Runs after parseMarkers so each course page can find its marker and move paper page
			// markers into bookMarkers.
			parseCourses();
		}
	}

	/**
	 * Full load of the book at filePath, with basePath prefixed to every resource path. With an
	 * empty or null filePath nothing is cleared or parsed; only coverSize is recomputed from the
	 * first marker already held, such as one left by loadResources.
	 */
	@SuppressWarnings("unchecked")
	@SuppressLint("UseValueOf")
	public void loadBook(String guid, String basePath, String filePath)
	{
		if(TextUtils.isEmpty(filePath))
		{
			if(null != markers && markers.size() > 0)
			{
				Marker marker = markers.get(0);
				String imagePath = marker.getPath();
				if(!TextUtils.isEmpty(imagePath))
				{
					coverSize = AppUtils.getInstance().getImageSize(imagePath);
				}
			}

			return;
		}

		// Clears before reading, so a file that fails to open or parse leaves every collection
		// empty rather than holding the previous book.
		clear();

		SAXReader reader = new SAXReader();
		reader.setEntityResolver(NO_EXTERNAL_ENTITIES);
		Document document = null;
		FileInputStream inputStream = null;
		
		try 
		{
			inputStream = new FileInputStream(filePath);
			document = reader.read(inputStream);
		}
		catch (DocumentException e)
		{
			Log.e("DreamBook",  "DocumentException error");
		}
		catch (Exception e)
		{
			Log.e("DreamBook",  "Exception error");
		}
		finally
		{
			closeQuietly(inputStream);
		}
		
		if(null != document)
		{
			// One catch covers every step below, so an exception in one step skips the remaining
			// steps and the sorting, keeping whatever was already collected.
			try
			{
				this.basePath = basePath;
				this.guid = guid;
				rootElement = document.getRootElement();
				// Order matters: parseResources fills markers, parseCourses then attaches pages to
				// them and moves paper markers out, and parseEventList runs after guid is set
				// because hot point rows use it.
				parseEnvironment(basePath, environment);
				parseResources();
				parseCourses();
				parseEventList();

				if (null != markers)
				{
					// Sorts the remaining markers by page index ascending, e.g. indexes 5 and 2
					// become 2, 5. A pair where either marker has no page, or the first object is
					// not a Marker, compares as equal.
					Collections.sort(markers, new Comparator() 
					{
						public int compare(Object o1, Object o2) 
						{
							if (null != o1 && null != o2)
							{
								if (!(o1 instanceof Marker))
									return 0;

								Page page1 = ((Marker) o1).getPage();
								Page page2 = ((Marker) o2).getPage();
								if (null != page1 && null != page2)
									return (new Integer(page1.getPageIndex())).compareTo(new Integer(page2.getPageIndex()));
							}
							return 0;
						}
					});
				}

				if(null != pageIndexes)
				{
					// Compares by the numeric value of each element's text, so 10 sorts after 9,
					// where a string compare would put "10" first; duplicates are kept.
					Collections.sort(pageIndexes, new Comparator() 
					{
						public int compare(Object obj1, Object obj2)
						{
							if(null != obj1 && null != obj2)
							{
								return (new Integer(obj1.toString())).compareTo(new Integer(obj2.toString()));
							}
							return 0;
						}
					});
				}

				// Because clear() leaves coverSize alone, a size from an earlier book survives
				// this check; the default applies only when none was ever set.
				if(null == coverSize)
				{
					coverSize = new Size(400, 400);
				}

				if(null != markers && markers.size() > 0)
				{
					// Uses the first marker after sorting and passes its full image path to
					// AppUtils.getImageSize; with no markers or an empty path the previous value
					// stays.
					Marker marker = markers.get(0);
					String imagePath = marker.getPath();
					if(!TextUtils.isEmpty(imagePath))
					{
						coverSize = AppUtils.getInstance().getImageSize(imagePath);
					}
				}
			}
			catch (Exception e)
			{
				Log.e("DreamBook",  "Exception error");
			}
		}
	}

	public Size getCoverSize()
	{
		return coverSize;
	}
	
	public Environment getEnvironment() 
	{
		return environment;
	}

	/**
	 * Maps each resource id to its full path, plus a "common_label_" + id key for resources that
	 * carry a file_id.
	 */
	public HashMap<String, String> getResourcePaths()
	{
		return resourcePaths;
	}

	/**
	 * Keyed by each event's getEventKeyID; only events with at least one groups/group entry are
	 * stored.
	 */
	public HashMap<String, BaseEvent> getEvents() 
	{
		return events;
	}

	public ArrayList<Marker> getMarkers() 
	{
		return markers;
	}

	/**
	 * Markers of non-electronic course pages, in the order their pages appear in the courses;
	 * loadBook does not sort this list.
	 */
	public ArrayList<Marker> getBookMarkers()
	{
		return bookMarkers;
	}

	/**
	 * Keyed by course id; an entry exists only for courses with both a non-empty id and a
	 * non-empty read_through/audio_id.
	 */
	public HashMap<String, ReadThroughAudio> getReadThroughAudios() 
	{
		return readThroughAudios;
	}

	public ArrayList<Integer> getPageIndexes() 
	{
		return pageIndexes;
	}

	/**
	 * True when the last full resource pass found at least one audios/audio entry.
	 */
	public boolean hasAudio()
	{
		return hasAudio;
	}

	public ArrayList<CardCourse> getCardCourses()
	{
		return cardCourses;
	}

	/**
	 * Copies optional settings from the single environment child onto the given Environment. A
	 * missing or empty element leaves that setting as it is after Environment.clear.
	 */
	@SuppressWarnings("unchecked")
	private void parseEnvironment(String basePath, Environment environment)
	{
		List<Element> environmentElements = rootElement.elements("environment");
		if(null != environmentElements && 1 == environmentElements.size())
		{
			Element environmentElement = environmentElements.get(0);
			if(null != environmentElement)
			{
				Element template = environmentElement.element("template_id");
				if(null != template && !TextUtils.isEmpty(template.getTextTrim()))
				{
					environment.setTemplateID(template.getTextTrim());
				}

				Element mode = environmentElement.element("track_mode");
				if(null != mode && !TextUtils.isEmpty(mode.getTextTrim()))
				{
					environment.setTrackMode(mode.getTextTrim());
				}

				// book_mode must be plain digits, e.g. "2"; "-1" or "2a" is skipped, while a digit
				// run too large for an int makes parseInt throw out to loadBook's catch.
				Element bookModeElement = environmentElement.element("book_mode");
				if(null != bookModeElement && !TextUtils.isEmpty(bookModeElement.getTextTrim()) &&
					TextUtils.isDigitsOnly(bookModeElement.getTextTrim()))
				{
					environment.setBookModeType(Integer.parseInt(bookModeElement.getTextTrim()));
				}

				Element previewPageElement = environmentElement.element("preview_page");

				if(null != previewPageElement)
				{
					Element previewPageImageIDElement = previewPageElement.element("marker_id");
					if(null != previewPageImageIDElement)
					{
						// Unlike the other settings, marker_id is stored even when its text is
						// empty, as an empty string.
						environment.setPreviewPageImageID(previewPageImageIDElement.getTextTrim());
					}
				}

				Element modelSwitchingElement = environmentElement.element("model_switching");
				if(null != modelSwitchingElement && !TextUtils.isEmpty(modelSwitchingElement.getTextTrim()))
				{
					environment.setModelSwitching(modelSwitchingElement.getTextTrim());
				}

				Element promptTypeElement = environmentElement.element("prompt_type");
				if(null != promptTypeElement && !TextUtils.isEmpty(promptTypeElement.getTextTrim()))
				{
					environment.setPromptType(promptTypeElement.getTextTrim());
				}

				Element recognitionTypeElement = environmentElement.element("recognition_type");
				if(null != recognitionTypeElement && !TextUtils.isEmpty(recognitionTypeElement.getTextTrim()))
				{
					environment.setRecognitionType(recognitionTypeElement.getTextTrim());
				}

				Element card4DTypeElement = environmentElement.element("new_book");
				if(null != card4DTypeElement && !TextUtils.isEmpty(card4DTypeElement.getTextTrim()))
				{
					environment.setCard4DType(card4DTypeElement.getTextTrim());
				}

				Element existModeElement = environmentElement.element("exist_model");
				if(null != existModeElement && !TextUtils.isEmpty(existModeElement.getTextTrim()))
				{
					environment.setExistModel(existModeElement.getTextTrim());
				}


				Element continuousScanElement = environmentElement.element("continuous_scan");
				if(null != continuousScanElement && !TextUtils.isEmpty(continuousScanElement.getTextTrim()))
				{
					environment.setContinuousScan(continuousScanElement.getTextTrim());
				}
			}
		}
	}

	/**
	 * Same single-resources rule as loadResources. All kinds write into one resourcePaths map in
	 * this fixed order, so an id repeated across kinds keeps the path of the kind parsed last,
	 * e.g. a game over a model.
	 */
	@SuppressWarnings("unchecked")
	private void parseResources()
	{
		List<Element> resources = (List) rootElement.selectNodes("resources");
		if(null != resources && 1 == resources.size())
		{
			Element resourceElement = resources.get(0);

			if(null != resourceElement)
			{
				parseMarkers(resourceElement);
				parseModels(resourceElement);
				parseCommonModels(resourceElement);
				parseCustomModels(resourceElement);
				parseVideos(resourceElement);
				parseAudios(resourceElement);
				parseImages(resourceElement);
				parseGames(resourceElement);
			}
		}
	}

	/**
	 * Adds id to full path for each entry with non-empty id and path; other entries are skipped
	 * without a log. Example: basePath "b/" and path "m/1.dat" give "b/m/1.dat". With isPreload
	 * the same full path also goes to preloadPaths, once per listed entry.
	 */
	@SuppressWarnings("unchecked")
	private void parseResourceList(List<Element> resources, boolean isPreload)
	{
		if(null != resources && 0 != resources.size())
		{
			for(Element resource : resources)
			{
				Element idElement = resource.element("id");
				Element pathElement = resource.element("path");
				if(null != idElement && !TextUtils.isEmpty(idElement.getTextTrim()) &&
					null != pathElement && !TextUtils.isEmpty(pathElement.getTextTrim()))
				{
					String id = idElement.getTextTrim();
					String rs_path = basePath + pathElement.getTextTrim();
					resourcePaths.put(id, rs_path);

					// When file_id is present, a second key "common_label_" + id maps to file_id,
					// a separator and version, e.g. file_id F and version 3 give "F/3" on Android.
					// An entry with file_id must also have a version element.
					Element subjectElement = resource.element("file_id");
					if(null != subjectElement && !TextUtils.isEmpty(subjectElement.getTextTrim()))
					{
						Element rsNameElement = resource.element("rs_name");
						Element versionElement = resource.element("version");
						String common_path = subjectElement.getTextTrim() + File.separator + versionElement.getTextTrim();
						resourcePaths.put("common_label_" + id, common_path);
					}

					if(isPreload)
					{
						preloadPaths.add(basePath + pathElement.getTextTrim());
					}
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void parseVideos(Element resourceElement)
	{
		if(null == resourceElement)
		{
			return;
		}

		List<Element> videoElements = (List) resourceElement.selectNodes("videos/video");

		if(null != videoElements && 0 != videoElements.size())
		{
			parseResourceList(videoElements, false);
		}
	}

	@SuppressWarnings("unchecked")
	private void parseAudios(Element resourceElement)
	{
		if(null == resourceElement)
		{
			return;
		}

		List<Element> audioElements = (List) resourceElement.selectNodes("audios/audio");
		// hasAudio reflects only whether any audios/audio entry exists, even if none of them has a
		// usable id and path.
		if(null != audioElements && 0 != audioElements.size())
		{
			hasAudio = true;
			parseResourceList(audioElements, false);
		}
		else
		{
			hasAudio = false;
		}
	}

	@SuppressWarnings("unchecked")
	private void parseImages(Element resourceElement) 
	{
		if(null == resourceElement)
		{
			return;
		}

		List<Element> imageElements = (List) resourceElement.selectNodes("images/image");

		if(null != imageElements && 0 != imageElements.size())
		{
			parseResourceList(imageElements, false);
		}
	}

	@SuppressWarnings("unchecked")
	private void parseModels(Element resourceElement)
        {
		if(null == resourceElement)
		{
			return;
		}

		// Models and games are the two kinds also added to preloadPaths.
		List<Element> modelElements = (List) resourceElement.selectNodes("models/model");
		if(null != modelElements && 0 != modelElements.size())
		{
			parseResourceList(modelElements, true);
		}
	}

	@SuppressWarnings("unchecked")
	private void parseGames(Element resourceElement)
	{
		if(null == resourceElement)
		{
			return;
		}

		List<Element> gameElements = (List) resourceElement.selectNodes("games/game");
		if(null != gameElements && 0 != gameElements.size())
		{
			parseResourceList(gameElements, true);
		}
	}

	@SuppressWarnings("unchecked")
	private void parseCustomModels(Element resourceElement) 
	{
		if(null == resourceElement)
		{
			return;
		}

		List<Element> customModelElements = (List) resourceElement.selectNodes("CustomModels/CustomModel");
		if(null != customModelElements && 0 != customModelElements.size())
		{
			parseResourceList(customModelElements, false);
		}
	}

	@SuppressWarnings("unchecked")
	private void parseCommonModels(Element resourceElement) 
	{
		if(null == resourceElement)
		{
			return;
		}

		List<Element> commonModels = (List) resourceElement.selectNodes("common_models/common_model");
		if(null != commonModels && 0 != commonModels.size())
		{
			parseResourceList(commonModels, false);
		}
	}

	@SuppressWarnings("unchecked")
	private void parseMarkers(Element resourceElement)
	{
		if(null == resourceElement)
		{
			return;
		}

		// Each marker needs a non-empty id and path. A region element must contain x, y, w and h
		// children with float text; a missing child or a bad number throws out of this method.
		List<Element> marks = (List) resourceElement.selectNodes("markers/marker");
		if(null != marks && 0 != marks.size())
		{
			for(Element mark : marks)
			{
				Element markerID = mark.element("id");
				Element markerPath = mark.element("path");

				if(null != markerID && !TextUtils.isEmpty(markerID.getTextTrim()) &&
					null != markerPath && !TextUtils.isEmpty(markerPath.getTextTrim()))
				{
					Marker marker = new Marker();
					marker.setMarkerId(markerID.getTextTrim());
					marker.setPath(basePath + markerPath.getTextTrim());
					Element regionElement = mark.element("region");
					if(null != regionElement)
					{
						Region region = new Region();
						region.setX(Float.parseFloat(regionElement.element("x").getTextTrim()));
						region.setY(Float.parseFloat(regionElement.element("y").getTextTrim()));
						region.setW(Float.parseFloat(regionElement.element("w").getTextTrim()));
						region.setH(Float.parseFloat(regionElement.element("h").getTextTrim()));

						marker.setRegion(region);
					}
					
					// Markers with a repeated id are all added; findMarker later matches only the
					// first.
					markers.add(marker);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void parseCourses()
	{
		// As with resources, a courses element is used only when it appears exactly once under the
		// root.
		List<Element> courseElements = rootElement.elements("courses");
		if(null != courseElements && 1 == courseElements.size())
		{
			Element courseElement = courseElements.get(0);

			if(null != courseElement)
			{
				parseCourseEntries(courseElement);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void parseCourseEntries(Element courseElement) 
	{
		if(null == courseElement)
		{
			return;
		}

		// A course without read_through is skipped entirely, including its pages. play_begin and
		// play_end are optional floats, e.g. "1.5" and "12".
		List<Element> courses = courseElement.elements("course");
		if(null != courses && 0 != courses.size())
		{
			for(Element course : courses)
			{
				if(null != course)
				{
					Element idElement = course.element("id");
					Element readThroughElement = course.element("read_through");

					if(null != readThroughElement)
					{
						Element audioIDElement = readThroughElement.element("audio_id");
						if(null != idElement && !TextUtils.isEmpty(idElement.getTextTrim()) &&
							null != audioIDElement && !TextUtils.isEmpty(audioIDElement.getTextTrim()))
						{
							ReadThroughAudio readThroughAudio = new ReadThroughAudio();
							readThroughAudio.setAudioID(audioIDElement.getTextTrim());
							Element startTime = readThroughElement.element("play_begin");
							if(null != startTime && !TextUtils.isEmpty(startTime.getTextTrim()))
							{
								readThroughAudio.setStartTime(Float.parseFloat(startTime.getTextTrim()));
							}
							Element endTime = readThroughElement.element("play_end");
							if(null != endTime && !TextUtils.isEmpty(endTime.getTextTrim()))
							{
								readThroughAudio.setEndTime(Float.parseFloat(endTime.getTextTrim()));
							}
							readThroughAudios.put(idElement.getTextTrim(), readThroughAudio);
						}

						// Pages are still parsed when the course id is missing, with an empty card
						// name.
						parseCoursePages(course, null != idElement ? idElement.getTextTrim() : "", readThroughElement);
					}
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void parseCoursePages(Element course, String cardName, Element readThroughElement)
	{
		if(null == course)
		{
			return;
		}

		// Builds one CardCourse per course with at least one page. Chapter, parent chapter, test
		// paper count and unlock score must be integers when present; whether_lock goes through
		// Boolean.parseBoolean, so only "true" in any letter case locks and any other text means
		// unlocked.
		List<Element> coursePages = (List) course.selectNodes("pages/page");

		if(null != coursePages && 0 != coursePages.size())
		{
			CardCourse cardCourse = new CardCourse(); 
			cardCourse.setCardName(cardName);

			Element chapterIdElement = readThroughElement.element("chapter_id");
			if(null != chapterIdElement && !TextUtils.isEmpty(chapterIdElement.getTextTrim()))
			{
				cardCourse.setChapterID(Integer.parseInt(chapterIdElement.getTextTrim()));
			}

			Element pertainChapterElement = readThroughElement.element("pertain_chapter");
			if(null != pertainChapterElement && !TextUtils.isEmpty(pertainChapterElement.getTextTrim()))
			{
				cardCourse.setParentChapterID(Integer.parseInt(pertainChapterElement.getTextTrim()));
			}

			Element testpaperCountElement = readThroughElement.element("testpaper_count");
			if(null != testpaperCountElement && !TextUtils.isEmpty(testpaperCountElement.getTextTrim()))
			{
				cardCourse.setTestPaperCount(Integer.parseInt(testpaperCountElement.getTextTrim()));
			}

			Element wholeLockElement = readThroughElement.element("whether_lock");
			if(null != wholeLockElement && !TextUtils.isEmpty(wholeLockElement.getTextTrim()))
			{
				cardCourse.setIslocked(Boolean.parseBoolean(wholeLockElement.getTextTrim()));
			}

			Element unlockScoreElement = readThroughElement.element("unlock_score");
			if(null != unlockScoreElement && !TextUtils.isEmpty(unlockScoreElement.getTextTrim()))
			{
				cardCourse.setLockScore(Integer.parseInt(unlockScoreElement.getTextTrim()));
			}

			for(Element coursePage : coursePages)
			{
				if(null == coursePage)
				{
					continue;
				}

				// Pages without a non-empty id are dropped: no index, marker link or course id is
				// recorded for them.
				Page page = new Page();

				if(null != page)
				{
					Element idElement = coursePage.element("id");

					if(null != idElement && !TextUtils.isEmpty(idElement.getTextTrim()))
					{
						page.setID(idElement.getTextTrim());

						Element pageindexElement = coursePage.element("page_index");
						// page_index must be plain digits; it then goes to the page, the global
						// pageIndexes list and this course's list, e.g. "7" adds 7 to all three.
						if(null != pageindexElement && !TextUtils.isEmpty(pageindexElement.getTextTrim()) &&
							TextUtils.isDigitsOnly(pageindexElement.getTextTrim()))
						{
							int pageIndex = Integer.parseInt(pageindexElement.getTextTrim());
							page.setPageIndex(pageIndex);
							pageIndexes.add(pageIndex);
							cardCourse.addPageIndex(pageIndex);
						}

						Element markerIDElement = coursePage.element("marker_id");
						if(null != markerIDElement)
						{
							page.setMarkerID(markerIDElement.getTextTrim());
						}

						Element isEPageElement = coursePage.element("electronic_page");
						if(null != isEPageElement)
						{
							page.setElectronicPage(Boolean.parseBoolean(isEPageElement.getTextTrim()));
						}

						page.setCourseID(cardName);

						// A paper page's marker moves from markers to bookMarkers, so a later page
						// naming the same marker id no longer finds it; an electronic page's
						// marker gets its page but stays in markers.
						if(null != markers)
						{
							Marker marker = findMarker(page.getMarkerID());
							if(null != marker)
							{
								marker.setPage(page);
								if(!page.isElectronicPage())
								{
									bookMarkers.add(marker);
									markers.remove(marker);
								}
							}
						}
					}
				}
			}

			cardCourses.add(cardCourse);
		}
	}

	@SuppressWarnings("unchecked")
	private void parseEventList() 
	{
		// Only a single events child of the root is read.
		List<Element> events = rootElement.elements("events");
		if(null != events && 1 == events.size())
		{
			Element eventList = events.get(0);

			if(null != eventList)
			{
				parseEventEntries(eventList);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void parseEventEntries(Element eventList) 
	{
		if(null == eventList)
		{
			return;
		}

		// Events of an unknown type are ignored, and so are events with no groups/group entries,
		// since the put happens inside the group check.
		List<Element> eventEntries = eventList.elements("event");
		if(null != eventEntries && 0 != eventEntries.size())
		{
			for(Element eventEntry : eventEntries)
			{
				BaseEvent event = parseEvent(eventEntry);

				if(null != event)
				{
					List<Element> groupList = (List) eventEntry.selectNodes("groups/group");
					if(null != groupList && 0 != groupList.size())
					{
						// Reset for each event so its first action type comes from its own
						// actions, not from an earlier event.
						firstActionTypeSet = false;
						boolean isFirst = true;
						for(Element groupEntry : groupList)
						{
							if(null != groupEntry)
							{
								// parseGroup never returns null, so the first group element sets
								// the first group id even when it has no valid actions; e.g.
								// groups g1 (empty) and g2 (actions a, b) give first group g1 and
								// first action type from a.
								Group group = parseGroup(event, groupEntry, true);
								if(null != group)
								{
									if(isFirst)
									{
										event.setFirstGroupID(group.getGroupID());
										isFirst = false;
									}

									event.pushGroup(group.getGroupID(), group);
								}
							}
						}

						try
						{
							// A later event with the same key id replaces the earlier one in the
							// map.
							events.put(event.getEventKeyID(), event);
						} 
						catch (Exception e)
						{
							Log.v("DreamBook", "Exception error");
						}						
					}
				}
			}
		}
	}

	/**
	 * Collects the group's parsable actions in document order; actions with an unknown type or
	 * missing required fields come back null and are left out.
	 */
	@SuppressWarnings("unchecked")
	private Group parseGroup(BaseEvent event, Element groupEntry, boolean isBuiltIn) 
	{
		Group group = new Group();

		Element groupID = groupEntry.element("id");
		if(null != groupID)
		{
			group.setGroupID(groupID.getTextTrim());
		}

		List<Element> actionList = (List) groupEntry.selectNodes("actions/action");

		if(null != actionList && 0 != actionList.size())
		{
			// isFirst starts true only while no earlier group of this event has produced an
			// action.
			boolean isFirst = !firstActionTypeSet;
			for(Element actionEntry : actionList)
			{
				if(null == actionEntry)
				{
					continue;
				}

				BaseAction action = parseAction(event, actionEntry, isBuiltIn);

				if(null != action)
				{
					// Called once per group, but only the first action of the whole event sets
					// the event's first action type.
					group.pushAction(action);

					if(isFirst)
					{
						event.setFirstActionType(action.getActionType());
						isFirst = false;
						firstActionTypeSet = true;
					}
				}
			}
		}

		return group;
	}

	/**
	 * Dispatches on the exact action_type text to one parser; an unknown type yields null. Each
	 * parser reads the type again in parseActionBase, which stores it on the action.
	 */
	private BaseAction parseAction(BaseEvent parentEvent, Element actionEntry, boolean isBuiltIn)
	{
		BaseAction baseAction = null;

		Element typeElement = actionEntry.element("action_type");
		if(null == typeElement || TextUtils.isEmpty(typeElement.getTextTrim()))
		{
			return baseAction;
		}

		String type = typeElement.getTextTrim();
		if("DE_ACTION_AUDIO".equals(type))
		{
			baseAction = parseAudioAction(actionEntry);
		}
		else if("DE_ACTION_2D_IMAGE".equals(type))
		{
			baseAction = parseImage2DAction(actionEntry);
		}
		else if("DE_ACTION_2D_VIDEO".equals(type))
		{
			baseAction = parseVideo2DAction(actionEntry);
		}
		else if("DE_ACTION_3D_BUTTON".equals(type))
		{
			baseAction = parseButton3DAction(actionEntry);
		}
		else if("DE_ACTION_3D_ZONE_BUTTON".equals(type))
		{
			baseAction = parseButton3DZoneAction(actionEntry);
		}
		else if("DE_ACTION_3D_MODEL".equals(type))
		{
			baseAction = parseModel3DAction(actionEntry);
		}
		else if("DE_ACTION_3D_COMMON_MODEL".equals(type))
		{
			baseAction = parseCommonModelAction(actionEntry);
		}
		else if("DE_ACTION_CUSTOMMODEL".equals(type))
		{
			baseAction = parseCustomModelAction(actionEntry);
		}
		else if("DE_ACTION_WEBSITE".equals(type))
		{
			baseAction = parseWebsiteAction(actionEntry);
		}
		else if("DE_ACTION_OPEN_UGC".equals(type))
		{
			baseAction = parseOpenUgcAction(actionEntry);
		}
		else if("DE_ACTION_360_SCENE_IMAGE".equals(type))
		{
			baseAction = parseSceneImageAction(actionEntry);
		}
		else if("DE_ACTION_GAME".equals(type))
		{
			baseAction = parseGameAction(actionEntry);
		}

		// For actions under a touch button event, except 3D buttons, a hot point row keyed by book
		// GUID and action id is created unread only when findHotPoint finds none, so an existing
		// row is left as it is when the book is loaded again.
		if(parentEvent instanceof TouchButtonEvent &&
			isBuiltIn &&
			null != baseAction && baseAction.getActionType() != MXRConstant.ACTION_TYPE.DE_ACTION_3D_BUTTON)
		{
			String[] columns = {"GUID", "ActionID"};
			String[] values = {guid, baseAction.getID()};

			HotPoint hotPoint = DatabaseHelper.getInstance(context).findHotPoint(columns, values);
			if(null == hotPoint)
			{
				hotPoint = new HotPoint();
				hotPoint.setActionID(baseAction.getID());
				hotPoint.setGUID(guid);
				hotPoint.setIsReaded(false);

				DatabaseHelper.getInstance(context).saveHotPoint(hotPoint);
			}
		}

		if(null != baseAction)
		{
			// Every call in this class passes isBuiltIn true, so actions parsed here are always
			// marked non-custom.
			if(isBuiltIn)
			{
				baseAction.setIsCustom(false);
			}
			else
			{
				baseAction.setIsCustom(true);
			}
		}

		return baseAction;
	}

	/**
	 * Maps the event_type text to one of five event parsers; any other type returns null, and
	 * parseEventEntries then skips the entry.
	 */
	@SuppressWarnings("unchecked")
	private BaseEvent parseEvent(Element eventEntry) 
	{
		if(null == eventEntry)
		{
			return null; 
		}

		Element typeElement = eventEntry.element("event_type");

		if(null == typeElement || TextUtils.isEmpty(typeElement.getTextTrim()))
		{
			return null;
		}

		String event_type = typeElement.getTextTrim();
		if(event_type.equals("DE_EVENT_TRACKED"))
		{
			return parseTrackedEvent(eventEntry);
		}
		else if(event_type.equals("DE_EVENT_TOUCH_BUTTON"))
		{
			return parseTouchButtonEvent(eventEntry);
		}
		else if(event_type.equals("DE_EVENT_TOUCH_ZONE_BUTTON"))
		{
			return parseTouchButtonZoneEvent(eventEntry);
		}
		else if(event_type.equals("DE_EVENT_TOUCH_MODEL"))
		{
			return parseTouchModelEvent(eventEntry);
		}
		else if(event_type.equals("DE_EVENT_TOUCH_360_SCENE"))
		{
			return parseTouch360SceneEvent(eventEntry);
		}

		return null;
	}

	/**
	 * A tracked event carries the marker id it belongs to; an empty marker_id is kept as an empty
	 * string.
	 */
	@SuppressWarnings("unchecked")
	private BaseEvent parseTrackedEvent(Element eventEntry) 
	{
		TrackedEvent trackedEvent = null;

		if(null == eventEntry)
		{
			return trackedEvent; 
		}

		trackedEvent = new TrackedEvent();

		Element markerElement = eventEntry.element("marker_id");
		if(null != markerElement)
		{
			trackedEvent.setMarkerID(markerElement.getTextTrim());
		}

		parseEventBase(trackedEvent, eventEntry);
		return trackedEvent;
	}

	/**
	 * The event type matters later: parseAction creates hot point rows only for actions grouped
	 * under this kind of event.
	 */
	@SuppressWarnings("unchecked")
	private BaseEvent parseTouchButtonEvent(Element eventEntry) 
	{
		TouchButtonEvent touchButtonEvent = null;
		if(null == eventEntry)
		{
			return touchButtonEvent; 
		}

		touchButtonEvent = new TouchButtonEvent();

		Element actionIDElement = eventEntry.element("action_id");
		if(null != actionIDElement)
		{
			touchButtonEvent.setActionID(actionIDElement.getTextTrim());
		}

		parseEventBase(touchButtonEvent, eventEntry);

		return touchButtonEvent;
	}

	@SuppressWarnings("unchecked")
	private BaseEvent parseTouchButtonZoneEvent(Element eventEntry)
	{
		TouchButtonZoneEvent touchButtonZoneEvent = null;
		if(null == eventEntry)
		{
			return touchButtonZoneEvent; 
		}

		touchButtonZoneEvent = new TouchButtonZoneEvent();

		Element actionIdElement = eventEntry.element("action_id");
		if(null != actionIdElement)
		{
			touchButtonZoneEvent.setActionID(actionIdElement.getTextTrim());
		}

		parseEventBase(touchButtonZoneEvent, eventEntry);

		return touchButtonZoneEvent;
	}

	@SuppressWarnings("unchecked")
	private BaseEvent parseTouchModelEvent(Element eventEntry) 
	{
		TouchModelEvent touchModelEvent = null;
		if(null == eventEntry)
		{
			return touchModelEvent; 
		}

		touchModelEvent = new TouchModelEvent();

		Element actionIDElement = eventEntry.element("action_id");
		if(null != actionIDElement)
		{
			touchModelEvent.setActionID(actionIDElement.getTextTrim());
		}

		// Adds the collider name on top of the action id that the other touch events also read.
		Element colliderElement = eventEntry.element("collider");
		if(null != colliderElement)
		{
			touchModelEvent.setColliderName(colliderElement.getTextTrim());
		}

		parseEventBase(touchModelEvent, eventEntry);

		return touchModelEvent;
	}

	@SuppressWarnings("unchecked")
	private BaseEvent parseTouch360SceneEvent(Element eventEntry)
	{
		if(null == eventEntry)
		{
			return null; 
		}

		Touch360SceneEvent touch360SceneEvent = new Touch360SceneEvent();

		Element actionIDElement = eventEntry.element("action_id");
		if(null != actionIDElement)
		{
			touch360SceneEvent.setActionID(actionIDElement.getTextTrim());
		}

		// position is set only when parameters exists and position has exactly two child elements;
		// otherwise the event keeps its default position.
		Element parameters = eventEntry.element("parameters");
		if(null != parameters)
		{
			Vector2D vector2D = parseVector2D(parameters, "position");
			if(null != vector2D)
			{
				touch360SceneEvent.setPosition(vector2D);
			}
		}

		parseEventBase(touch360SceneEvent, eventEntry);

		return touch360SceneEvent;
	}

	/**
	 * Sets id and type, then has the event build its key id. Each event parser calls this last,
	 * after its own fields, and parseEventEntries keys the events map by the resulting value.
	 */
	private void parseEventBase(BaseEvent event, Element baseEventEntry) 
	{
		Element idElement = baseEventEntry.element("id");
		if(null != idElement)
		{
			event.setID(idElement.getTextTrim());
		}

		Element typeElement = baseEventEntry.element("event_type");
		if(null != typeElement)
		{
			event.setEventType(typeElement.getTextTrim());
		}

		event.setEventKeyID();
	}

	/**
	 * Returns false when id or action_type is missing or empty. The id is stored before the type
	 * check, but the caller drops the action in either case.
	 */
	private boolean parseActionBase(BaseAction action, Element actionEntry)
	{
		Element idElement = actionEntry.element("id");
		if(null == idElement || TextUtils.isEmpty(idElement.getTextTrim()))
		{
			return false;
		}

		action.setID(idElement.getTextTrim());

		Element typeElement = actionEntry.element("action_type");

		if(null == typeElement || TextUtils.isEmpty(typeElement.getTextTrim()))
		{
			return false;
		}

		action.setActionType(typeElement.getTextTrim());

		return true;
	}

	/**
	 * Requires parameters/audio_id. loop is true only for "true" in any letter case. A play_begin
	 * or play_end that is not a number is logged and left unset while the action is still
	 * returned, e.g. play_begin "abc" with play_end "3" keeps only the end time.
	 */
	@SuppressWarnings("unchecked")
	private BaseAction parseAudioAction(Element actionEntry)
	{
		Audio audio = new Audio();

		if(!parseActionBase(audio, actionEntry))
		{
			return null;
		}

		Element parameterElement = actionEntry.element("parameters");
		if(null == parameterElement)
		{
			return null;
		}

		Element audioIdElement = parameterElement.element("audio_id");
		if(null == audioIdElement || TextUtils.isEmpty(audioIdElement.getTextTrim()))
		{
			return null;
		}

		audio.setAudioID(audioIdElement.getTextTrim());

		Element loopElement = parameterElement.element("loop");
		if(null != loopElement && !TextUtils.isEmpty(loopElement.getTextTrim()))
		{
			audio.setIsLoop(Boolean.parseBoolean(loopElement.getTextTrim()));
		}

		Element startTimeElement = parameterElement.element("play_begin");
		if(null != startTimeElement && !TextUtils.isEmpty(startTimeElement.getTextTrim()))
		{
			try
			{
				audio.setStartTime(Float.parseFloat(startTimeElement.getTextTrim()));
			} 
			catch (NumberFormatException e)
			{
				e.printStackTrace();
			}
		}

		Element endTimeElement = parameterElement.element("play_end");
		if(null != endTimeElement && !TextUtils.isEmpty(endTimeElement.getTextTrim()))
		{
			try 
			{
				audio.setEndTime(Float.parseFloat(endTimeElement.getTextTrim()));
			} 
			catch (NumberFormatException e) 
			{
				e.printStackTrace();
			}
		}


		return audio;
	}

	@SuppressWarnings("unchecked")
	private BaseAction parseImage2DAction(Element actionEntry)
	{
		Image2D image2D = new Image2D();

		if(!parseActionBase(image2D, actionEntry))
		{
			return null;
		}

		Element parameterElement = actionEntry.element("parameters");
		if(null == parameterElement)
		{
			return null;
		}

		Element imageIdElement = parameterElement.element("image_id");
		if(null == imageIdElement || TextUtils.isEmpty(imageIdElement.getTextTrim()))
		{
			return null;
		}

		image2D.setImageID(imageIdElement.getTextTrim());

		return image2D;
	}

	/**
	 * video_id is required and the play times are optional floats; unlike the audio parser, a
	 * malformed time is not caught here and reaches loadBook's catch.
	 */
	@SuppressWarnings("unchecked")
	private BaseAction parseVideo2DAction(Element actionEntry)
	{
		Video2D video2D = new Video2D();
		if(!parseActionBase(video2D, actionEntry))
		{
			return null;
		}

		Element parameterElement = actionEntry.element("parameters");
		if(null == parameterElement)
		{
			return null;
		}

		Element videoIdElement = parameterElement.element("video_id");
		if(null == videoIdElement || TextUtils.isEmpty(videoIdElement.getTextTrim()))
		{
			return null;
		}

		video2D.setVideoID(videoIdElement.getTextTrim());

		Element startElement = parameterElement.element("play_begin");
		if(null != startElement && !TextUtils.isEmpty(startElement.getTextTrim()))
		{
			video2D.setStartTime(Float.parseFloat(startElement.getTextTrim()));
		}

		Element endElement = parameterElement.element("play_end");
		if(null != endElement && !TextUtils.isEmpty(endElement.getTextTrim()))
		{
			video2D.setEndTime(Float.parseFloat(endElement.getTextTrim()));
		}

		return video2D;
	}

	/**
	 * image_id is optional and becomes "" when missing; offset, offsetSpeed and animationTypes
	 * fall back to 0 when missing or empty.
	 */
	@SuppressWarnings("unchecked")
	private BaseAction parseButton3DAction(Element actionEntry)
	{
		Button3D button3D = new Button3D();
		if(!parseActionBase(button3D, actionEntry))
		{
			return null;
		}

		Element parameterElement = actionEntry.element("parameters");
		if(null == parameterElement)
		{
			return null;
		}

		Element imageIdElement = parameterElement.element("image_id");
		String image_id = "";
		if(null != imageIdElement && !TextUtils.isEmpty(imageIdElement.getTextTrim()))
		{
			image_id = imageIdElement.getTextTrim();
		}

		button3D.setImageID(image_id);

		Element offsetElement = parameterElement.element("offset");
		if(null != offsetElement && !TextUtils.isEmpty(offsetElement.getTextTrim()))
		{
			button3D.setOffset(Float.parseFloat(offsetElement.getTextTrim()));
		}
		else
		{
			button3D.setOffset(0.0f);
		}

		Element offsetSpeedEl = parameterElement.element("offsetSpeed");
		if(null != offsetSpeedEl && !TextUtils.isEmpty(offsetSpeedEl.getTextTrim()))
		{
			button3D.setOffsetSpeed(Float.parseFloat(offsetSpeedEl.getTextTrim()));
		}
		else
		{
			button3D.setOffsetSpeed(0.0f);
		}

		Element animationTypesEl = parameterElement.element("animationTypes");
		if(null != animationTypesEl && !TextUtils.isEmpty(animationTypesEl.getTextTrim()))
		{
			button3D.setAnimationTypes(Integer.parseInt(animationTypesEl.getTextTrim()));
		}
		else
		{
			button3D.setAnimationTypes(0);
		}

		// scale and position are set only when their element has exactly three children.
		Vector3D scale = parseVector3D(parameterElement, "scale");
		if(null != scale)
		{
			button3D.setScale(scale);
		}

		Vector3D position = parseVector3D(parameterElement, "position");
		if(null != position)
		{
			button3D.setPosition(position);
		}

		Element answerElement = parameterElement.element("answer");
		// isDigitsOnly is true for an empty string, so an empty answer reaches parseInt, throws
		// and is caught as false. "0" gives false, and any other digit string that fits an int,
		// e.g. "2", gives true.
		if(null != answerElement && TextUtils.isDigitsOnly(answerElement.getTextTrim()))
		{
			boolean isAnswer = false; 
			try
			{
				int answerInt = Integer.parseInt(answerElement.getTextTrim());
				isAnswer = (0 != answerInt)?true:false;
			}
			catch (NumberFormatException e)
			{
				isAnswer = false;
			}

			button3D.setIsAnswer(isAnswer);
		}

		Element markerIdElement = parameterElement.element("marker_id");
		if(null != markerIdElement)
		{
			button3D.setMarkerID(markerIdElement.getTextTrim());
		}

		Element buttonTypeElement = parameterElement.element("button_type");
		// Same pattern as answer: empty text or digits beyond int range give button type 0.
		if(null != buttonTypeElement && TextUtils.isDigitsOnly(buttonTypeElement.getTextTrim()))
		{
			int buttonType = 0;
			try
			{
				buttonType = Integer.parseInt(buttonTypeElement.getTextTrim());
			} 
			catch (NumberFormatException e)
			{
				buttonType = 0;
			}

			button3D.setButtonType(buttonType);
		}
		return button3D;
	}

	/**
	 * A reduced button with image id, scale, position and marker id only, without offset,
	 * animation, answer or button type fields.
	 */
	@SuppressWarnings("unchecked")
	private BaseAction parseButton3DZoneAction(Element actionEntry)
	{
		Button3DZone button3DZone = new Button3DZone();
		if(!parseActionBase(button3DZone, actionEntry))
		{
			return null;
		}

		Element parameterElement = actionEntry.element("parameters");
		if(null == parameterElement)
		{
			return null;
		}

		Element imageIdElement = parameterElement.element("image_id");
		String image_id = "";
		if(null != imageIdElement && !TextUtils.isEmpty(imageIdElement.getTextTrim()))
		{
			image_id = imageIdElement.getTextTrim();
		}

		button3DZone.setImageID(image_id);
		Vector3D scale = parseVector3D(parameterElement, "scale");
		if(null != scale)
		{
			button3DZone.setScale(scale);
		}

		Vector3D position = parseVector3D(parameterElement, "position");
		if(null != position)
		{
			button3DZone.setPosition(position);
		}

		Element markerIdElement = parameterElement.element("marker_id");
		if(null != markerIdElement)
		{
			button3DZone.setMarkerID(markerIdElement.getTextTrim());
		}

		return button3DZone;
	}

	/**
	 * model_id is required; the other parameters are optional, and ResStore_Type must be an
	 * integer when present.
	 */
	@SuppressWarnings("unchecked")
	private BaseAction parseModel3DAction(Element actionEntry)
	{
		Model3D model3D = new Model3D();
		if(!parseActionBase(model3D, actionEntry))
		{
			return null;
		}

		Element parameterElement = actionEntry.element("parameters");
		if(null == parameterElement)
		{
			return null;
		}

		Element modelIdElement = parameterElement.element("model_id");
		if(null == modelIdElement || TextUtils.isEmpty(modelIdElement.getTextTrim()))
		{
			return null;
		}

		model3D.setModelID(modelIdElement.getTextTrim());

		Element markerIdElement = parameterElement.element("marker_id");
		if(null != markerIdElement && !TextUtils.isEmpty(markerIdElement.getTextTrim()))
		{
			model3D.setMarkerID(markerIdElement.getTextTrim());
		}

		Element cameraBackgroundIdElement = parameterElement.element("camera_background");
		if(null != cameraBackgroundIdElement && !TextUtils.isEmpty(cameraBackgroundIdElement.getTextTrim()))
		{
			model3D.setCameraBackground(cameraBackgroundIdElement.getTextTrim());
		}

		Element modeElement = parameterElement.element("move_mode");
		if(null != modeElement && !TextUtils.isEmpty(modeElement.getTextTrim()))
		{
			model3D.setMovemode(modeElement.getTextTrim());
		}

		Element resStoreIDElement = parameterElement.element("ResStore_ID");
		if(null != resStoreIDElement && !TextUtils.isEmpty(resStoreIDElement.getTextTrim()))
		{
			model3D.setResStoreID(resStoreIDElement.getTextTrim());
		}

		Element resStoreTypeElement = parameterElement.element("ResStore_Type");
		if(null != resStoreTypeElement && !TextUtils.isEmpty(resStoreTypeElement.getTextTrim()))
		{
			model3D.setResStoreType(Integer.parseInt(resStoreTypeElement.getTextTrim()));
		}

		Element resStorePathElement = parameterElement.element("ResStore_Path");
		if(null != resStorePathElement && !TextUtils.isEmpty(resStorePathElement.getTextTrim()))
		{
			model3D.setResStorePath(resStorePathElement.getTextTrim());
		}

		return model3D;
	}

	/**
	 * Same layout as the 3D model action but keyed by custommodel_id, without camera background or
	 * move mode.
	 */
	@SuppressWarnings("unchecked")
	private BaseAction parseCustomModelAction(Element actionEntry)
	{
		CustomModel3D customModel3D = new CustomModel3D();
		if(!parseActionBase(customModel3D, actionEntry))
		{
			return null;
		}

		Element parameterElement = actionEntry.element("parameters");
		if(null == parameterElement)
		{
			return null;
		}

		Element modelIdElement = parameterElement.element("custommodel_id");
		if(null == modelIdElement || TextUtils.isEmpty(modelIdElement.getTextTrim()))
		{
			return null;
		}

		customModel3D.setModelID(modelIdElement.getTextTrim());

		Element markerIdElement = parameterElement.element("marker_id");
		if(null != markerIdElement && !TextUtils.isEmpty(markerIdElement.getTextTrim()))
		{
			customModel3D.setMarkerID(markerIdElement.getTextTrim());
		}

		Element resStoreIdElement = parameterElement.element("ResStore_ID");
		if(null != resStoreIdElement && !TextUtils.isEmpty(resStoreIdElement.getTextTrim()))
		{
			customModel3D.setResStoreID(resStoreIdElement.getTextTrim());
		}

		Element resStoreTypeElement = parameterElement.element("ResStore_Type");
		if(null != resStoreTypeElement && !TextUtils.isEmpty(resStoreTypeElement.getTextTrim()))
		{
			customModel3D.setResStoreType(Integer.parseInt(resStoreTypeElement.getTextTrim()));
		}

		Element resStorePathElement = parameterElement.element("ResStore_Path");
		if(null != resStorePathElement && !TextUtils.isEmpty(resStorePathElement.getTextTrim()))
		{
			customModel3D.setResStorePath(resStorePathElement.getTextTrim());
		}

		return customModel3D;
	}

	/**
	 * Requires model_id and adds exhibition style and caption to the marker and store fields
	 * shared with the other model actions.
	 */
	@SuppressWarnings("unchecked")
	private BaseAction parseCommonModelAction(Element actionEntry)
	{
		CommonModel3D commonModel3D = new CommonModel3D();
		if(!parseActionBase(commonModel3D, actionEntry))
		{
			return null;
		}

		Element parameterElement = actionEntry.element("parameters");
		if(null == parameterElement)
		{
			return null;
		}

		Element modelIdElement = parameterElement.element("model_id");
		if(null == modelIdElement || TextUtils.isEmpty(modelIdElement.getTextTrim()))
		{
			return null;
		}

		commonModel3D.setModelID(modelIdElement.getTextTrim());

		Element markerIdElement = parameterElement.element("marker_id");
		if(null != markerIdElement && !TextUtils.isEmpty(markerIdElement.getTextTrim()))
		{
			commonModel3D.setMarkerID(markerIdElement.getTextTrim());
		}

		Element styleElement = parameterElement.element("exhibition_style");
		if(null != styleElement && !TextUtils.isEmpty(styleElement.getTextTrim()))
		{
			commonModel3D.setExhibitionStyle(styleElement.getTextTrim());
		}

		Element captionElement = parameterElement.element("caption");
		if(null != captionElement && !TextUtils.isEmpty(captionElement.getTextTrim()))
		{
			commonModel3D.setCaption(captionElement.getTextTrim());
		}

		Element resStoreIdElement = parameterElement.element("ResStore_ID");
		if(null != resStoreIdElement && !TextUtils.isEmpty(resStoreIdElement.getTextTrim()))
		{
			commonModel3D.setResStoreID(resStoreIdElement.getTextTrim());
		}

		Element resStoreTypeElement = parameterElement.element("ResStore_Type");
		if(null != resStoreTypeElement && !TextUtils.isEmpty(resStoreTypeElement.getTextTrim()))
		{
			commonModel3D.setResStoreType(Integer.parseInt(resStoreTypeElement.getTextTrim()));
		}

		Element resStorePathElement = parameterElement.element("ResStore_Path");
		if(null != resStorePathElement && !TextUtils.isEmpty(resStorePathElement.getTextTrim()))
		{
			commonModel3D.setResStorePath(resStorePathElement.getTextTrim());
		}

		return commonModel3D;
	}

	/**
	 * Only parameters is required; link and link_source are kept even when empty, as empty
	 * strings.
	 */
	@SuppressWarnings("unchecked")
	private BaseAction parseWebsiteAction(Element actionEntry)
	{
		Website website = new Website();
		if(!parseActionBase(website, actionEntry))
		{
			return null;
		}

		Element parameterElement = actionEntry.element("parameters");
		if(null == parameterElement)
		{
			return null;
		}

		Element linkElement = parameterElement.element("link");
		if(null != linkElement)
		{
			website.setLink(linkElement.getTextTrim());
		}

		Element linkSourceElement = parameterElement.element("link_source");
		if(null != linkSourceElement)
		{
			website.setLinkSource(linkSourceElement.getTextTrim());
		}

		return website;
	}


	/**
	 * ugc_type is stored even when its text is empty, while audio_id is set only when non-empty.
	 */
	@SuppressWarnings("unchecked")
	private BaseAction parseOpenUgcAction(Element actionEntry)
	{
		OpenUgc openUGC = new OpenUgc();
		if(!parseActionBase(openUGC, actionEntry))
		{
			return null;
		}

		Element parameterElement = actionEntry.element("parameters");
		if(null == parameterElement)
		{
			return null;
		}

		Element ugcTypeElement = parameterElement.element("ugc_type");
		if(null != ugcTypeElement)
		{
			openUGC.setUgcType(ugcTypeElement.getTextTrim());
		}

		Element audioIdElement = parameterElement.element("audio_id");
		if(null != audioIdElement && !TextUtils.isEmpty(audioIdElement.getTextTrim()))
		{
			openUGC.setAudioID(audioIdElement.getTextTrim());
		}

		return openUGC;
	}

	/**
	 * Both image_id and audio_id are optional; an action with neither is still returned.
	 */
	@SuppressWarnings("unchecked")
	private BaseAction parseSceneImageAction(Element actionEntry)
	{
		SceneImage sceneImage = new SceneImage();
		if(!parseActionBase(sceneImage, actionEntry))
		{
			return null;
		}

		Element parameterElement = actionEntry.element("parameters");
		if(null == parameterElement)
		{
			return null;
		}

		Element imageIdElement = parameterElement.element("image_id");
		if(null != imageIdElement && !TextUtils.isEmpty(imageIdElement.getTextTrim()))
		{
			sceneImage.setImageID(imageIdElement.getTextTrim());
		}

		Element autioIdElement = parameterElement.element("audio_id");
		if(null != autioIdElement && !TextUtils.isEmpty(autioIdElement.getTextTrim()))
		{
			sceneImage.setAudioID(autioIdElement.getTextTrim());
		}

		return sceneImage;
	}

	/**
	 * Only id, type and parameters are required; game id, show style, linked resources and marker
	 * id are each optional.
	 */
	@SuppressWarnings("unchecked")
	private BaseAction parseGameAction(Element actionEntry)
	{
		Game game = new Game();

		if(!parseActionBase(game, actionEntry))
		{
			return null;
		}

		Element parameterElement = actionEntry.element("parameters");
		if(null == parameterElement)
		{
			return null;
		}

		Element gameIdElement = parameterElement.element("game_id");
		if(null != gameIdElement && !TextUtils.isEmpty(gameIdElement.getTextTrim()))
		{
			game.setGameID(gameIdElement.getTextTrim());
		}

		Element showStyleElement = parameterElement.element("show_style");
		if(null != showStyleElement && !TextUtils.isEmpty(showStyleElement.getTextTrim()))
		{
			game.setShowStyle(showStyleElement.getTextTrim());
		}

		Element linkedRsElement = parameterElement.element("linked_resources");
		if(null != linkedRsElement && !TextUtils.isEmpty(linkedRsElement.getTextTrim()))
		{
			game.setLinkedResources(linkedRsElement.getTextTrim());
		}


		Element markerIdElement = parameterElement.element("marker_id");
		if(null != markerIdElement && !TextUtils.isEmpty(markerIdElement.getTextTrim()))
		{
			game.setMarkerID(markerIdElement.getTextTrim());
		}

		return game;
	}

	/**
	 * Reads coordinates by child position, not by name: with exactly two children, e.g.
	 * <position><x>3</x><y>4.5</y></position>, the first gives x=3 and the second y=4.5. Any other
	 * child count returns null; an empty child leaves that coordinate at the Vector2D default.
	 */
	private Vector2D parseVector2D(Element parameters, String key)
	{
		Element pointElement = parameters.element(key);
		if(null == pointElement || 2 != pointElement.elements().size())
		{
			return null;
		}

		Vector2D vector2d = new Vector2D();

		Element xElement = (Element)pointElement.elements().get(0);
		if(null != xElement && !TextUtils.isEmpty(xElement.getTextTrim()))
		{
			vector2d.setX(Float.parseFloat(xElement.getTextTrim()));
		}

		Element yElement = (Element)pointElement.elements().get(1);
		if(null != yElement && !TextUtils.isEmpty(yElement.getTextTrim()))
		{
			vector2d.setY(Float.parseFloat(yElement.getTextTrim()));
		}

		return vector2d;
	}

	/**
	 * Same positional rule with exactly three children, first to x, second to y, third to z; a
	 * non-numeric child throws NumberFormatException to the caller.
	 */
	private Vector3D parseVector3D(Element parameters, String key) 
	{
		Element pointElement = parameters.element(key);
		if(null == pointElement || 3 != pointElement.elements().size())
		{
			return null;
		}

		Vector3D vector3d = new Vector3D();
		Element xElement = (Element)pointElement.elements().get(0);
		if(null != xElement && !TextUtils.isEmpty(xElement.getTextTrim()))
		{
			vector3d.setX(Float.parseFloat(xElement.getTextTrim()));
		}

		Element yElement = (Element)pointElement.elements().get(1);
		if(null != yElement && !TextUtils.isEmpty(yElement.getTextTrim()))
		{
			vector3d.setY(Float.parseFloat(yElement.getTextTrim()));
		}

		Element zElement = (Element)pointElement.elements().get(2);
		if(null != zElement && !TextUtils.isEmpty(zElement.getTextTrim()))
		{
			vector3d.setZ(Float.parseFloat(zElement.getTextTrim()));
		}

		return vector3d;
	}

	/**
	 * Linear search of markers only, not bookMarkers, returning the first match; a null or empty
	 * id returns null at once.
	 */
	private Marker findMarker(String markerID)
	{
		if(TextUtils.isEmpty(markerID))
		{
			return null;
		}

		if(null != markers && markers.size() > 0)
		{
			for(Marker marker : markers)
			{
				if(null != marker && markerID.equals(marker.getMarkerID()))
				{
					return marker;
				}
			}
		}

		return null;
	}

	/**
	 * Empties every collection in place but leaves coverSize, basePath, guid, hasAudio,
	 * rootElement and context untouched; loadBook assigns basePath, guid and rootElement itself
	 * before using them.
	 */
	public void clear()
	{
		if(null != environment)
		{
			environment.clear();
		}

		if(null != resourcePaths)
		{
			resourcePaths.clear();
		}

		if(null != events)
		{
			events.clear();
		}

		if(null != markers)
		{
			markers.clear();
		}

		if(null != bookMarkers)
		{
			bookMarkers.clear();
		}

		if(null != readThroughAudios)
		{
			readThroughAudios.clear();
		}

		if(null != pageIndexes)
		{
			pageIndexes.clear();
		}

		if(null != cardCourses)
		{
			cardCourses.clear();
		}

		if(null != preloadPaths)
		{
			preloadPaths.clear();
		}
	}

	/**
	 * Keeps the application context instead of the caller's, so the long-lived singleton does not
	 * hold a shorter-lived context such as an activity; the argument must not be null. parseAction
	 * passes this context to DatabaseHelper.
	 */
	public void setContext(Context context) 
	{
		this.context = context.getApplicationContext();
	}
}
