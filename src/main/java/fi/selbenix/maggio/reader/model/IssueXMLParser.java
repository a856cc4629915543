/*
 * Turns an issue manifest read from an input stream into an Issue model holding articles, pages,
 * per-orientation page files, HTML overlays and ad descriptions. Each nesting level has its own
 * pull loop over one shared XmlPullParser: parseIssueWithParser hands the items element to
 * parseArticles, which hands each page to parsePage, which hands objects_positioned to
 * parseObjectsPositioned and then to parseObject. Each loop advances the parser up to its own
 * closing tag and returns there, so its caller resumes just after that element. One AdInfo map,
 * keyed by ad tag, is created for the items element and filled while pages are parsed. Once the
 * document ends, ad pages in spread layouts get screen-sized orientations, and spreads whose pages
 * do not all share both orientations get a forced one.
 */
package fi.selbenix.maggio.reader.model;

import android.util.Xml;
import android.webkit.MimeTypeMap;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IssueXMLParser {
   /**
    * Reads published_date values, which carry a numeric zone offset. The locale is fixed so that
    * parsing does not depend on the device settings. The instance is a field, so every parse call
    * on the same IssueXMLParser uses this one formatter.
    */
   private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
   /**
    * Passed to require; a null namespace matches any namespace, which fits the parser being
    * created with namespace processing turned off.
    */
   private static final String NAMESPACE = null;

   public IssueXMLParser() {
   }

   /**
    * parsePrivate catches and logs most failures itself and then returns null, so a malformed
    * document or an issue element with invalid attributes comes back here as null. Only an
    * exception that escapes parsePrivate is wrapped in XMLParsingException.
    */
   public Issue parse(final InputStream inputStream) throws XMLParsingException {
      try {
         return parsePrivate(inputStream);
      } catch (final Exception e) {
         Log.error("Parsing issue failed with exception", e);
         throw new XMLParsingException("XML parsing error", e);
      }
   }

   /**
    * Guards the elements that only make sense inside verticalpage or horizontalpage, because they
    * write into the currently open orientation.
    */
   private void checkCurrentPageOrientationAtElement(final PageOrientation pageOrientation, final String elementName) throws XMLParsingException {
      if (pageOrientation == null) {
         throw new XMLParsingException("Current pageOrientation is null in '" + elementName + "' element");
      }
   }

   /**
    * Creates the file reference on first use, so that ppreview, content_data, mdf, bitmap_store
    * and text_store within one orientation all fill the same object. It is also called when the
    * orientation closes, so a reference exists even if none of those elements appeared.
    */
   private PageFileReference currentPageFileReference(final PageOrientation pageOrientation) {
      if (pageOrientation.getPageFileReference() == null) {
         final PageFileReference pageFileReference = new PageFileReference();
         pageOrientation.setPageFileReference(pageFileReference);
         return pageFileReference;
      }
      return pageOrientation.getPageFileReference();
   }

   /**
    * A missing attribute counts as false; a present one follows the rules in parseBoolean.
    */
   private boolean getBooleanAttribute(final XmlPullParser parser, final String attributeName) {
      final String attributeValue = parser.getAttributeValue(null, attributeName);
      boolean result = false;
      if (attributeValue != null) {
         result = parseBoolean(attributeValue);
      }
      return result;
   }

   /**
    * Reads the attributes of the current verticalpage or horizontalpage start tag. width and
    * height are required, while original_width and original_height are optional, so the original
    * size may stay null.
    */
   private PageOrientation getPageOrientation(final XmlPullParser parser, final Orientation orientation) throws XMLParsingException {
      final PageOrientation result = new PageOrientation();
      result.setOrientation(orientation);
      final Size size = getSizeAttributes(parser, "width", "height");
      if (size == null) {
         throw new XMLParsingException("Page size cannot be null");
      }
      result.setPageSize(size);
      final Size original_size = getSizeAttributes(parser, "original_width", "original_height");
      result.setOriginalPageSize(original_size);

      return result;
   }

   /**
    * Returns null when either attribute is missing. Both values must lie between 1 and 9999:
    * width="1024" height="768" gives Size(1024, 768), while width="0" or "10000" throws.
    * Non-numeric text makes Integer.parseInt throw NumberFormatException.
    */
   private Size getSizeAttributes(final XmlPullParser parser, final String widthKey, final String heightKey) throws XMLParsingException {
      final String widthValue = parser.getAttributeValue(null, widthKey);
      final String heightValue = parser.getAttributeValue(null, heightKey);
      if (widthValue == null || heightValue == null)
         return null;
      else {
         final int width = Integer.parseInt(widthValue);
         final int height = Integer.parseInt(heightValue);
         if ((width <= 0) || (width >= 10000) || (height <= 0) || (height >= 10000))
            throw new XMLParsingException("Invalid size");
         return new Size(width, height);
      }
   }

   /**
    * Must be called with the parser on the items start tag. Builds one Article for each item and
    * returns the list when the items end tag arrives. Child element names are matched at any depth
    * below item, except inside page, because parsePage consumes the whole page element.
    */
   private ArrayList<Article> parseArticles(final XmlPullParser parser, final HashMap<String, AdInfo> ads, final boolean issueHasAdSlot) throws XmlPullParserException, IOException, XMLParsingException {
      parser.require(XmlPullParser.START_TAG, null, "items");

      final ArrayList<Article> result = new ArrayList<Article>();
      Article currentArticle = null;
      ArrayList<Page> currentPages = null;

      // The first event handled is the items start tag itself, which matches no branch, so the
      // loop simply advances past it.
      int eventType = parser.getEventType();

      while (true) {
         switch (eventType) {
            case XmlPullParser.START_TAG: {
               final String tagName = parser.getName();
               if (tagName.equals("item")) {
                  if (currentArticle != null)
                     throw new XMLParsingException("Current article is not null when starting a new one");
                  // Articles appear in the table of contents unless an intent element later turns
                  // this off.
                  currentArticle = new Article();
                  currentArticle.setShowInToc(true);
                  currentPages = new ArrayList<Page>();
               }
               else if (tagName.equals("id")) {
                  if (currentArticle == null) {
                     throw new XMLParsingException("No article in '" + tagName + "' element.");
                  }
                  // parseText leaves the parser on the closing id tag, and the next() at the
                  // bottom of the loop steps past it.
                  final String ID = parseText(parser);
                  currentArticle.setID(ID);

               }
               else if (tagName.equals("id")) {
                  if (currentArticle == null) {
                     throw new XMLParsingException("No article in '" + tagName + "' element.");
                  }
                  final String ID = parseText(parser);
                  currentArticle.setID(ID);
               }
               else if (tagName.equals("guid")) {
                  if (currentArticle == null) {
                     throw new XMLParsingException("No article in '" + tagName + "' element.");
                  }
                  final String guid = parseText(parser);
                  currentArticle.setGuid(guid);
               }
               else if (tagName.equals("category")) {
                  if (currentArticle == null) {
                     throw new XMLParsingException("No article in '" + tagName + "' element.");
                  }
                  // The category text is stored as the article's kicker.
                  final String kicker = parseText(parser);
                  currentArticle.setKicker(kicker);
               }
               else if (tagName.equals("title")) {
                  if (currentArticle == null) {
                     throw new XMLParsingException("No article in '" + tagName + "' element.");
                  }
                  final String title = parseText(parser);
                  currentArticle.setTitle(title);

               }
               else if (tagName.equals("description")) {
                  if (currentArticle == null) {
                     throw new XMLParsingException("No article in '" + tagName + "' element.");
                  }
                  final String description = parseText(parser);
                  currentArticle.setShortDescription(description);
               }
               else if (tagName.equals("author")) {
                  if (currentArticle == null) {
                     throw new XMLParsingException("No article in '" + tagName + "' element.");
                  }
                  final String author = parseText(parser);
                  currentArticle.setAuthor(author);
               }
               else if (tagName.equals("intent")) {
                  if (currentArticle == null) {
                     throw new XMLParsingException("No article in '" + tagName + "' element.");
                  }
                  final String intent = parseText(parser);
                  // Only the exact text not_shown_in_toc hides the article; an empty intent
                  // element keeps it visible.
                  currentArticle.setShowInToc((intent == null) || !intent.equals("not_shown_in_toc"));
               }
               else if (tagName.equals("spread_layout")) {
                  if (currentArticle == null) {
                     throw new XMLParsingException("No article in '" + tagName + "' element.");
                  }
                  final String spreadLayout = parseText(parser);
                  // Only the exact text right selects FIRST_PAGE_ON_RIGHT; any other value,
                  // including an empty element, gives DEFAULT.
                  if ((spreadLayout == null) || !spreadLayout.equals("right"))
                     currentArticle.setSpreadLayoutMode(Article.SpreadLayoutMode.DEFAULT);
                  else
                     currentArticle.setSpreadLayoutMode(Article.SpreadLayoutMode.FIRST_PAGE_ON_RIGHT);

               }
               else if (tagName.equals("author")) {
                  if (currentArticle == null) {
                     throw new XMLParsingException("No article in '" + tagName + "' element.");
                  }
                  final String author = parseText(parser);
                  currentArticle.setAuthor(author);

               }
               else if (tagName.equals("page")) {
                  if (currentArticle == null) {
                     throw new XMLParsingException("No article in '" + tagName + "' element.");
                  }
                  // parsePage reads up to and including the page end tag, and it returns null for
                  // a page that is replaced by customized ads in an issue with an ad slot. Such
                  // pages are left out of the article.
                  final Page page = parsePage(parser, ads, issueHasAdSlot);
                  if (page != null) {
                     page.setArticle(currentArticle);
                     currentPages.add(page);
                  }
               }

               break;
            }
            case XmlPullParser.END_TAG: {
               final String tagName = parser.getName();
               if (tagName.equals("item")) {
                  if (currentArticle == null) {
                     throw new XMLParsingException("No article in '" + tagName + "' element end.");
                  }
                  // Pages are attached only at the item end. The state is then cleared, so the
                  // next item start passes the nesting check.
                  currentArticle.setPages(currentPages);
                  result.add(currentArticle);
                  currentArticle = null;
                  currentPages = null;
               }
               else if (tagName.equals("items")) {
                  // An item still open at the items end means the document is malformed.
                  if (currentArticle != null) {
                     throw new XMLParsingException("Article not null in '" + tagName + "' element end.");
                  }
                  return result;
               }

               break;
            }
            case XmlPullParser.END_DOCUMENT: {
               // The document ended before the items end tag, so the article list is incomplete.
               throw new XMLParsingException("Unexpected articles parsing end reached");
            }
         }

         eventType = parser.next();
      }
   }

   /**
    * Examples: "true" in any letter case gives true, "1" gives true, "0" gives false, and "yes"
    * makes Integer.parseInt throw, which is caught and gives false.
    */
   private boolean parseBoolean(final String string) {
      if (string == null)
         return false;
      try {
         return Boolean.parseBoolean(string) || (Integer.parseInt(string) > 0);
      } catch (final Exception ex) {
         return false;
      }
   }

   /**
    * Null or empty input gives null without a warning. Text that does not match the pattern is
    * logged and also gives null, so an issue can have no publish date.
    */
   private Date parseDate(final String string) {
      Date result = null;
      if (string != null && string.length() != 0)
         try {
            result = mDateFormat.parse(string);
         } catch (final ParseException e) {
            Log.warn("Coulnd't parse date '" + string + "'.");
         }
      return result;
   }

   private String parseFilePath(final String string) throws XmlPullParserException, IOException, XMLParsingException {
      if (!string.startsWith("file://"))
         return null;
      return string.substring("file://".length());
   }

   /**
    * Must be called with the parser on the issue start tag. Reads until END_DOCUMENT rather than
    * until the issue end tag. It returns null when the issue attributes fail validation and throws
    * when a child element appears before the issue has been built.
    */
   private Issue parseIssueWithParser(final XmlPullParser parser) throws XmlPullParserException, IOException, XMLParsingException {
      parser.require(XmlPullParser.START_TAG, IssueXMLParser.NAMESPACE, "issue");
      int eventType = parser.getEventType();
      Issue issue = null;

      // Reads on until the end of the document.
      loop: while (true) {
         switch (eventType) {
            case XmlPullParser.START_TAG: {
               final String tagName = parser.getName();
               if (tagName.equals("issue")) {
                  final String zoomEnabledString = parser.getAttributeValue(null, "zoom_enabled");
                  final String usesSpreadsString = parser.getAttributeValue(null, "use_spreads");
                  // maximum_zoom_factor, metadata_version and package_version are parsed before
                  // validation, so a missing or non-numeric value throws here instead of reaching
                  // the logged check below.
                  final float maximumZoomFactor = Float.parseFloat(parser.getAttributeValue(null, "maximum_zoom_factor"));
                  final String publishedDate = parser.getAttributeValue(null, "published_date");

                  final String displayType = parser.getAttributeValue(null, "display_type");
                  final String productName = parser.getAttributeValue(null, "product_name");
                  final String productTag = parser.getAttributeValue(null, "product_tag");
                  final String product = parser.getAttributeValue(null, "product");
                  final int metadataVersion = Integer.parseInt(parser.getAttributeValue(null, "metadata_version"));
                  final int packageVersion = Integer.parseInt(parser.getAttributeValue(null, "package_version"));
                  final String issueGUID = parser.getAttributeValue(null, "guid");
                  final String adSlotName = parser.getAttributeValue(null, "richie_ad_slot_name");

                  // Requires guid and use_spreads to be present, both version numbers to be at
                  // least Issue.METADATA_VERSION_MINIMUM, and a zoom factor between 1 and 10. For
                  // example, maximum_zoom_factor="12" logs every attribute and makes the whole
                  // parse return null.
                  if (issueGUID == null || usesSpreadsString == null || metadataVersion < Issue.METADATA_VERSION_MINIMUM || packageVersion < Issue.METADATA_VERSION_MINIMUM || maximumZoomFactor < 1 || maximumZoomFactor > 10) {
                     Log.warn("Invalid issue element attributes:");
                     for (int i = 0; i < parser.getAttributeCount(); ++i) {
                        Log.warn("     '" + parser.getAttributeName(i) + "' = '" + parser.getAttributeValue(i) + "'");
                     }
                     return null;
                  }

                  final Date date = parseDate(publishedDate);
                  final boolean usesSpreads = parseBoolean(usesSpreadsString);
                  final boolean zoomEnabled = parseBoolean(zoomEnabledString);

                  issue = new Issue();
                  issue.setGUID(issueGUID);
                  issue.setMetadataVersion(metadataVersion);
                  issue.setPackageVersion(packageVersion);
                  issue.setVariantName(displayType);
                  issue.setProductName(productName);
                  issue.setProductTag(productTag);
                  issue.setProduct(product);
                  issue.setPublishDate(date);
                  issue.setSupportsZooming(zoomEnabled);
                  issue.setMaximumZoomFactor(maximumZoomFactor);
                  issue.setUsesSpreadLayout(usesSpreads);
                  issue.setAdSlotName(adSlotName);
               }
               else if (tagName.equals("prerenderportraitsize_unzoomed")) {
                  if (issue == null) {
                     throw new XMLParsingException("No issue in '" + tagName + "' element.");
                  }
                  // Only the presence of the element matters; its content and attributes are not
                  // read.
                  issue.setSupportsPortrait(true);
               }
               else if (tagName.equals("prerenderlandscapesize_unzoomed")) {
                  if (issue == null) {
                     throw new XMLParsingException("No issue in '" + tagName + "' element.");
                  }
                  issue.setSupportsLandscape(true);
               }
               else if (tagName.equals("issuedescription")) {
                  if (issue == null) {
                     throw new XMLParsingException("No issue in '" + tagName + "' element.");
                  }
                  issue.setTitle(parseText(parser));
               }
               else if (tagName.equals("longdescription")) {
                  if (issue == null) {
                     throw new XMLParsingException("No issue in '" + tagName + "' element.");
                  }
                  issue.setLongDescription(parseText(parser));
               }
               else if (tagName.equals("items")) {
                  if (issue == null) {
                     throw new XMLParsingException("No issue in '" + tagName + "' element.");
                  }
                  // parseObject fills this map while the articles are parsed; it is attached to
                  // the issue only after the items element has been read in full.
                  final HashMap<String, AdInfo> adInfos = new HashMap<String, AdInfo>();
                  // The issue has an ad slot only when richie_ad_slot_name was given, and only
                  // then does parsePage drop pages marked replaceable_by_customized_ads.
                  final ArrayList<Article> articles = parseArticles(parser, adInfos, issue.getAdSlotName() != null);
                  for (final Article article : articles) {
                     article.setIssue(issue);
                  }
                  issue.setArticles(articles);
                  issue.setAdInfos(adInfos);
               }
               else if (tagName.equals("common_bitmap_store")) {
                  issue.setCommonBitmapStorePath(parseFilePath(parseText(parser)));
               }

               break;
            }
            case XmlPullParser.END_DOCUMENT: {
               // A labelled break is needed because a plain break would only leave the switch, not
               // the while loop.
               break loop;
            }
         }

         eventType = parser.next();
      }

      // In spread layout, each page that carries an ad ID gets a landscape orientation if it has
      // none. That orientation uses the issue's screen landscape size and an empty file reference.
      // An existing portrait orientation of such a page has its size replaced by the screen
      // portrait size.
      if (issue != null && issue.usesSpreadLayout()) {
         for (final Page page : issue.getPages()) {
            if (page.getAdID() != null) {
               if (!page.hasPageOrientationForOrientation(Orientation.LANDSCAPE)) {
                  final PageOrientation landscapePageOrientation = new PageOrientation();
                  landscapePageOrientation.setOrientation(Orientation.LANDSCAPE);
                  landscapePageOrientation.setPageSize(issue.getScreenLandscapeSize());
                  landscapePageOrientation.setPageFileReference(new PageFileReference());
                  page.setLandscapePageOrientation(landscapePageOrientation);
               }
               if (page.hasPageOrientationForOrientation(Orientation.PORTRAIT)) {
                  page.getPortraitPageOrientation().setPageSize(issue.getScreenPortraitSize());
               }
            }
         }
      }
      // For each spread, finds whether all of its pages have a portrait orientation and whether
      // all have a landscape one. If both hold, nothing changes. Otherwise the orientation that
      // all pages share is forced: two portrait-only pages force PORTRAIT. A spread mixing a
      // portrait-only page with a landscape-only page fails the assertion.
      if (issue != null)
      for (final Spread spread : issue.getSpreads()) {
         boolean allPagesSupportPortrait = true;
         boolean allPagesSupportLandscape = true;
         for (final Page page : spread.getPages()) {
            allPagesSupportPortrait = allPagesSupportPortrait && page.hasPageOrientationForOrientation(Orientation.PORTRAIT);
            allPagesSupportLandscape = allPagesSupportLandscape && page.hasPageOrientationForOrientation(Orientation.LANDSCAPE);
         }
         Assertions.assertTrue(allPagesSupportPortrait || allPagesSupportLandscape);
         if (allPagesSupportPortrait && allPagesSupportLandscape) {
            continue;
         }
         final Orientation forcedPageOrientation = allPagesSupportPortrait ? Orientation.PORTRAIT : Orientation.LANDSCAPE;
         spread.setForcedPageOrientation(forcedPageOrientation);
      }
   return issue;
   }

   /**
    * Must be called with the parser on an object start tag. Collects type, root, intrinsic_size
    * and richie_ad children until the object end tag. Only an object whose type is htmloverlay
    * adds an HtmlOverlay; a richie_ad child registers its ad whatever the type is.
    */
   private void parseObject(final XmlPullParser parser, final PageOrientation pageOrientation, final HashMap<String, AdInfo> ads) throws XmlPullParserException, IOException, XMLParsingException {
parser.require(XmlPullParser.START_TAG, null, "object");

int eventType = parser.getEventType();
boolean isHTMLOverlay = false;
String htmlPath = null;
Size intrinsicSize = null;

loop: while (true) {
	switch (eventType) {
		case XmlPullParser.START_TAG: {
			final String tagName = parser.getName();
			if (tagName.equals("type")) {
				final String type = parseText(parser);
				// The comparison is exact, and parseText returns an empty string rather than null,
				// so an empty type element just leaves the flag false.
				if (type.equals("htmloverlay"))
					isHTMLOverlay = true;
			}
			else if (tagName.equals("root")) {
				htmlPath = parseFilePath(parseText(parser));
			}
			else if (tagName.equals("intrinsic_size")) {
				// Same 1 to 9999 range as getSizeAttributes, but both attributes are required
				// here: a missing one makes Integer.parseInt throw NumberFormatException.
				final String widthValue = parser.getAttributeValue(null, "width");
				final String heightValue = parser.getAttributeValue(null, "height");
				final int width = Integer.parseInt(widthValue);
				final int height = Integer.parseInt(heightValue);
				if ((width <= 0) || (width >= 10000) || (height <= 0) || (height >= 10000))
					throw new XMLParsingException("Invalid size");
				intrinsicSize = new Size(width, height);
			}
			else if (tagName.equals("richie_ad")) {
				final String adID = parser.getAttributeValue(null, "tag");
				final String url = parser.getAttributeValue(null, "url");
				final String size = parser.getAttributeValue(null, "size");
				// size and url are converted before the validity check, so a non-numeric size or a
				// malformed URL throws its own exception before the descriptive
				// XMLParsingException can be built.
				final long byteSize = Long.parseLong(size);
				final URL packageURL = new URL(url);
				if (adID == null || adID.length() == 0 || byteSize <= 0)
					throw new XMLParsingException("Invalid '" + tagName + "' element, " + "adID = '" + adID + "', " + "url='" + url + "', " + "size='" + size + "'");
				final AdInfo adInfo = new AdInfo();
				adInfo.setIdentifier(adID);
				adInfo.setPackageURL(packageURL);
				adInfo.setByteSize(byteSize);
				// The map is keyed by ad tag, so a repeated tag replaces the earlier AdInfo.
				// Marking the page with the ad ID is what later gives it screen sizes in spread
				// post-processing.
				ads.put(adID, adInfo);
				pageOrientation.getPage().setAdID(adID);
			}

			break;
		}
		// Only the object end tag ends the loop; end tags of its children are skipped.
		case XmlPullParser.END_TAG: {
			final String tagName = parser.getName();
			if (tagName.equals("object")) {
				break loop;
			}
			break;
		}
		case XmlPullParser.END_DOCUMENT: {
			throw new XMLParsingException("Unexpected page parsing end reached");
		}
	}

	eventType = parser.next();
}

// htmlPath and intrinsicSize stay null when their elements are missing. New overlays are appended
// to any list the orientation already has, so several objects build up one list.
if (isHTMLOverlay) {
	final HtmlOverlay htmlOverlay = new HtmlOverlay();
	htmlOverlay.setFilePath(htmlPath);
	htmlOverlay.setIntrinsicSize(intrinsicSize);

	ArrayList<HtmlOverlay> htmlOverlays = pageOrientation.getHtmlOverlays();
	if (htmlOverlays == null)
		htmlOverlays = new ArrayList<HtmlOverlay>();
	htmlOverlays.add(htmlOverlay);

	pageOrientation.setHtmlOverlays(htmlOverlays);
}
}

/**
 * Must be called with the parser on an objects_positioned start tag. Passes each object child to
 * parseObject and returns at the matching end tag, ignoring other elements.
 */
private void parseObjectsPositioned(final XmlPullParser parser, final PageOrientation pageOrientation, final HashMap<String, AdInfo> ads) throws XmlPullParserException, IOException, XMLParsingException {
parser.require(XmlPullParser.START_TAG, null, "objects_positioned");
int eventType = parser.getEventType();

while (true) {
	switch (eventType) {
		case XmlPullParser.START_TAG: {
			final String tagName = parser.getName();
			if (tagName.equals("object")) {
				parseObject(parser, pageOrientation, ads);
			}

			break;
		}
		case XmlPullParser.END_TAG: {
			final String tagName = parser.getName();
			if (tagName.equals("objects_positioned")) {
				return;
			}
			break;
		}
		case XmlPullParser.END_DOCUMENT: {
			throw new XMLParsingException("Unexpected page parsing end reached");
		}
	}

	eventType = parser.next();
}
}

/**
 * Must be called with the parser on the page start tag. The first iteration therefore lands in the
 * page branch, which reads the tag's attributes. Returns at the page end tag, either with the
 * built page or with null.
 */
private Page parsePage(final XmlPullParser parser, final HashMap<String, AdInfo> ads, final boolean issueHasAdSlot) throws XmlPullParserException, IOException, XMLParsingException {
parser.require(XmlPullParser.START_TAG, null, "page");

final Page page = new Page();
PageOrientation currentPageOrientation = null;
int eventType = parser.getEventType();
boolean canReplaceByCustomizedAds = false;
boolean noAdsAfter = false;

while (true) {
	switch (eventType) {
		case XmlPullParser.START_TAG: {
			final String tagName = parser.getName();
			if (tagName.equals("guid")) {
				final String guid = parseText(parser);
				page.setGuid(guid);
			}
			else if (tagName.equals("analytics_id")) {
				final String analyticsID = parseText(parser);
				page.setAnalyticsID(analyticsID);
			}
			else if (tagName.equals("page")) {
				canReplaceByCustomizedAds = getBooleanAttribute(parser, "replaceable_by_customized_ads");
				noAdsAfter = getBooleanAttribute(parser, "no_ads_after");
				page.setNoAdsAfter(noAdsAfter);
			}
			else if (tagName.equals("verticalpage")) {
				// Child file elements after this point attach to this orientation until the
				// verticalpage end tag clears it.
				currentPageOrientation = getPageOrientation(parser, Orientation.PORTRAIT);
				page.setPortraitPageOrientation(currentPageOrientation);
			}
			else if (tagName.equals("horizontalpage")){
				currentPageOrientation = getPageOrientation(parser, Orientation.LANDSCAPE);
				page.setLandscapePageOrientation(currentPageOrientation);
			}
			else if (tagName.equals("ppreview")) {
				checkCurrentPageOrientationAtElement(currentPageOrientation, tagName);
				final String path = parseFilePath(parseText(parser));
				currentPageFileReference(currentPageOrientation).setFilePath(path);
			}
			else if (tagName.equals("content_data")) {
				checkCurrentPageOrientationAtElement(currentPageOrientation, tagName);
				final String path = parseFilePath(parseText(parser));
				currentPageFileReference(currentPageOrientation).setContentDataPath(path);
			}
			else if (tagName.equals("objects_positioned")) {
				if (currentPageOrientation == null) {
					throw new XMLParsingException("Current pageOrientation is null in '" + tagName + "' element");
				}
				parseObjectsPositioned(parser, currentPageOrientation, ads);
			}
			else if (tagName.equals("mdf")) {
				checkCurrentPageOrientationAtElement(currentPageOrientation, tagName);
				final String path = parseFilePath(parseText(parser));
				currentPageFileReference(currentPageOrientation).setMdfPath(path);
			}
			else if (tagName.equals("bitmap_store")) {
				checkCurrentPageOrientationAtElement(currentPageOrientation, tagName);
				final String path = parseFilePath(parseText(parser));
				currentPageFileReference(currentPageOrientation).setBitmapStorePath(path);
			}
			else if (tagName.equals("text_store")) {
				checkCurrentPageOrientationAtElement(currentPageOrientation, tagName);
				final String path = parseFilePath(parseText(parser));
				currentPageFileReference(currentPageOrientation).setTextStorePath(path);
			}
			else if (tagName.equals("thumbnail")) {
				if (currentPageOrientation == null) {
					throw new XMLParsingException("Current pageOrientation is null in '" + tagName + "' element");
				}
				// The size attributes must be read before parseText, because parseText moves the
				// parser past the start tag. The size is null when either attribute is missing.
				final Size size = getSizeAttributes(parser, "width", "height");
				final String path = parseFilePath(parseText(parser));
				final PageFileReference fileReference = new PageFileReference();
				fileReference.setFilePath(path);
				final Thumbnail thumbnail = new Thumbnail();
				thumbnail.setFileReference(fileReference);
				thumbnail.setSize(size);
				// Each thumbnail element replaces the orientation's whole thumbnail list, so only
				// the last one remains. It also marks the thumbnail and large-image work as
				// already processed.
				final ArrayList<Thumbnail> thumbnails = new ArrayList<Thumbnail>(Arrays.asList(thumbnail));
				currentPageOrientation.setThumbnails(thumbnails);
				currentPageOrientation.setThumbnailsProcessed(true);
				currentPageOrientation.setLargeImageProcessed(true);
			}

			break;
		}
		case XmlPullParser.END_TAG: {
			final String tagName = parser.getName();
			// At an orientation end, the file type is chosen. With a file path, the extension
			// decides: "/x/p.pdf" passes "pdf" to typeFromFileExtension. With no file path but an
			// mdf path, the type is MDF; with neither, it is UNKNOWN. Clearing the current
			// orientation then makes any file element outside an orientation throw.
			if (tagName.equals("verticalpage") || tagName.equals("horizontalpage")) {
				final PageFileReference fileReference = currentPageFileReference(currentPageOrientation);
				if (fileReference.getFilePath() == null) {
					if (fileReference.getMdfPath() != null) {
						fileReference.setType(PageFileReference.PageFileReferenceType.MDF);
					}
					else {
						fileReference.setType(PageFileReference.PageFileReferenceType.UNKNOWN);
					}

				}
				else {
					fileReference.setType(PageFileReference.typeFromFileExtension(MimeTypeMap.getFileExtensionFromUrl(fileReference.getFilePath())));
				}

				currentPageOrientation = null;
			}
			else if (tagName.equals("page")) {
						// Every verticalpage or horizontalpage must have been closed by now, which
						// cleared the current orientation.
						Assertions.assertTrue(currentPageOrientation == null);
						if (canReplaceByCustomizedAds && issueHasAdSlot) {
							return null;
						}
						else {
							return page;
						}
				  }

			break;
		}
		case XmlPullParser.END_DOCUMENT: {
			throw new XMLParsingException("Unexpected page parsing end reached");
		}
	}

	eventType = parser.next();
}
}

/**
 * Android's pull parser is used with namespace processing off, so names are compared exactly as
 * written. The null encoding lets the parser detect it from the input. nextTag moves to the root
 * element, which must be issue or require throws. The stream is closed in every case, and any
 * exception is logged and turns into a null result.
 */
private Issue parsePrivate(final InputStream input) throws XmlPullParserException, IOException, XMLParsingException {
try {
	final XmlPullParser parser = Xml.newPullParser();
	parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
	parser.setInput(input, null);
	parser.nextTag();
	return parseIssueWithParser(parser);
} catch (final Exception e) {
	Log.error("Parsing issue failed with exception", e);
} finally {
	try {
		input.close();
	} catch (final Exception e) {
		Log.error("Closing issue InputStream failed with exception", e);
	}
}

// Reached only when the try block threw.
return null;
}

/**
 * Call this with the parser on a start tag. If text follows, it is returned and nextTag moves to
 * the end tag; for an empty element, next() has already reached the end tag. Either way the parser
 * is left on the closing tag. If the text is followed by a child element instead of the end tag,
 * nextTag throws.
 */
private String parseText(final XmlPullParser parser) throws IOException, XmlPullParserException {
String result = "";
if (parser.next() == XmlPullParser.TEXT) {
	result = parser.getText();
	parser.nextTag();
}
// else nothing to parse, use default empty string

return result;
}
}
