/*
 * Builds a GpxRoot object tree from a DOM Document holding GPX data, walking the elements
 * depth-first in document order. parseDocument dispatches on the root tag, readGpx creates the
 * root object, and each container reader (waypoint, route, route point, track, segment, track
 * point) appends a fresh model object before dispatching its child elements. Leaf readers such as
 * readName or readEle pick their target from the tag name of the element's parent and write into
 * the most recently appended object through the getLast accessors, so appending before descending
 * is what ties each value to its owner. Call getGpx after parseDocument; numeric text goes through
 * BigDecimal or BigInteger, and a malformed number ends the parse with an uncaught
 * NumberFormatException.
 */
package sollerix.lib.exchange.gpx;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sollerix.lib.exchange.Persistable;

/**
 *Parses GPX documents to GPX objects.
 */
class GpxParser {

  /**
   *GPX document.
   */
  private Document document;

  /**
   *GPX root object.
   */
  private GpxRoot gpx;
  
  /**
   *Creates a new parser for the specified document.
   *@param document GPX document to be parsed.
   */
  GpxParser(Document document) {
    // The document is only stored here; nothing is read until parseDocument is called, and gpx
    // stays null until then.
    this.document = document;
  }

  /**
   *Returns parsed GPX root object.
   *@return Persistable GPX object.
   */
  Persistable getGpx() {
    // Returns null until parseDocument has met a root tagged "gpx", because readGpx is the only
    // place that assigns the field.
    return this.gpx;
  }
  
  /**
   *Parses GPX document to GPX objects.
   */
  void parseDocument() {
    // The tag comparisons below use the qualified tag name, so a root written with a namespace
    // prefix, such as "g:gpx", matches none of them and the parse does nothing.
    Element e0 = this.document.getDocumentElement();

    // A Document with no root element gives null here and is skipped, leaving gpx null.
    if(e0!=null) {
      // Only this branch creates the root object. Every other reader writes into gpx through
      // getOrCreateMetadata or the getLast accessors, so those readers need readGpx to have run on
      // this parser first.
      if(e0.getTagName().equals("gpx")) {
        readGpx(e0);
      } else if(e0.getTagName().equals("metadata")) {
        readMetadata(e0);
      } else if(e0.getTagName().equals("name")) {
        readName(e0);
      } else if(e0.getTagName().equals("cmt")) {
        readCmt(e0);
      } else if(e0.getTagName().equals("desc")) {
        readDesc(e0);
      } else if(e0.getTagName().equals("author")) {
        readAuthor(e0);
      } else if(e0.getTagName().equals("email")) {
        readEmail(e0);
      } else if(e0.getTagName().equals("link")) {
        readLink(e0);
      } else if(e0.getTagName().equals("text")) {
        readLinkText(e0);
      } else if(e0.getTagName().equals("type")) {
        readType(e0);
      } else if(e0.getTagName().equals("copyright")) {
        readCopyright(e0);
      } else if(e0.getTagName().equals("year")) {
        readCopyrightYear(e0);
      } else if(e0.getTagName().equals("license")) {
        readLicense(e0);
      } else if(e0.getTagName().equals("time")) {
        readTime(e0);
      } else if(e0.getTagName().equals("keywords")) {
        readKeywords(e0);
      } else if(e0.getTagName().equals("bounds")) {
        readBounds(e0);
      } else if(e0.getTagName().equals("extensions")) {
        readExtensions(e0);
      } else if(e0.getTagName().equals("wpt")) {
        readWaypoint(e0);
      } else if(e0.getTagName().equals("ele")) {
        readEle(e0);
      } else if(e0.getTagName().equals("magvar")) {
        readMagvar(e0);
      } else if(e0.getTagName().equals("geoidheight")) {
        readGeoidHeight(e0);
      } else if(e0.getTagName().equals("cmt")) {
        readCmt(e0);
      } else if(e0.getTagName().equals("src")) {
        readSrc(e0);
      } else if(e0.getTagName().equals("sym")) {
        readSym(e0);
      } else if(e0.getTagName().equals("fix")) {
        readFix(e0);
      } else if(e0.getTagName().equals("sat")) {
        readSat(e0);
      } else if(e0.getTagName().equals("hdop")) {
        readHdop(e0);
      } else if(e0.getTagName().equals("vdop")) {
        readVdop(e0);
      } else if(e0.getTagName().equals("pdop")) {
        readPdop(e0);
      } else if(e0.getTagName().equals("ageofdgpsdata")) {
        readAgeOfDgpsData(e0);
      } else if(e0.getTagName().equals("dgpsid")) {
        readDgpsId(e0);
      } else if(e0.getTagName().equals("rte")) {
        readRoute(e0);
      } else if(e0.getTagName().equals("number")) {
        readNumber(e0);
      } else if(e0.getTagName().equals("rtept")) {
        readRoutePoint(e0);
      } else if(e0.getTagName().equals("trk")) {
        readTrack(e0);
      } else if(e0.getTagName().equals("trkseg")) {
        readTrackSegment(e0);
      } else if(e0.getTagName().equals("trkpt")) {
        readTrackPoint(e0);
      }
    }
  }
  
  /**
   *Obtains node text.
   *@param e Node element.
   *@return Node text value.
   */
  private String getNodeText(Element e) {
    String nodeText = "";
    try { //an element without text child yields an empty string
      // Only the first child node is read, so text split across several child nodes (for example
      // text, a comment, then more text) yields just the first piece. When the first child is an
      // element, DOM defines its node value as null, so the caller can receive null rather than an
      // empty string.
      nodeText = e.getChildNodes().item(0).getNodeValue();
    } catch( Exception ex ) {
    }
    return nodeText;
  }
  
  /**
   *Reads GPX element.
   *@param e Node element.
   */
  private void readGpx(Element e) {
    // Each call replaces the whole model, so parsing a second gpx root on the same parser discards
    // the objects built from the first.
    this.gpx = new GpxRoot();

    NamedNodeMap nnm = e.getAttributes();

    // Only creator and version are kept; namespace declarations and schema attributes also appear
    // in this map and are passed over.
    for(int j=0;j<nnm.getLength();j++) {
      Attr a = (Attr)nnm.item(j);

      if(a.getName().equals("creator")) {
        gpx.setCreator(a.getValue());
      } else if(a.getName().equals("version")) {
        gpx.setVersion(a.getValue());
      }
    }
    
    NodeList nchildren = e.getChildNodes();

    // Children are handled in document order, so waypoints, routes and tracks are appended to
    // their lists in the order they appear in the file.
    for(int j=0;j<nchildren.getLength();j++) {
      Node n = nchildren.item(j);

      if(n.getNodeType()==Node.ELEMENT_NODE) {
        Element child = (Element)n;

        if(child.getTagName().equals("metadata")) {
          readMetadata(child);
        } else if(child.getTagName().equals("extensions")) {
          readExtensions(child);
        } else if(child.getTagName().equals("wpt")) {
          readWaypoint(child);
        } else if(child.getTagName().equals("rte")) {
          readRoute(child);
        } else if(child.getTagName().equals("trk")) {
          readTrack(child);
        }
      }
    }
  }
  
  /**
   *Reads metadata element.
   *@param e Node element.
   */
  private void readMetadata(Element e) {
    // Metadata children do not hold the metadata object themselves; each child reader reaches it
    // through getOrCreateMetadata and recognises it by the parent tag "metadata".
    NodeList nchildren = e.getChildNodes();

    for(int j=0;j<nchildren.getLength();j++) {
      Node n = nchildren.item(j);

      if(n.getNodeType()==Node.ELEMENT_NODE) {
        Element child = (Element)n;

        if(child.getTagName().equals("name")) {
          readName(child);
        } else if(child.getTagName().equals("desc")) {
          readDesc(child);
        } else if(child.getTagName().equals("author")) {
          readAuthor(child);
        } else if(child.getTagName().equals("link")) {
          readLink(child);
        } else if(child.getTagName().equals("copyright")) {
          readCopyright(child);
        } else if(child.getTagName().equals("time")) {
          readTime(child);
        } else if(child.getTagName().equals("keywords")) {
          readKeywords(child);
        } else if(child.getTagName().equals("bounds")) {
          readBounds(child);
        } else if(child.getTagName().equals("extensions")) {
          readExtensions(child);
        }
      }
    }
  }
  
  /**
   *Reads name element.
   *@param e Node element.
   */
  private void readName(Element e) {
    // The owner is chosen by the immediate parent's tag name, and the branch writes into whatever
    // object that container reader appended last. For example, in a trk containing a trkseg with a
    // trkpt whose name is "A", the text lands on the last point of the last segment of the last
    // track.
    String parentTag = e.getParentNode().getNodeName();
    String nodeText = getNodeText(e);

    if("metadata".equals(parentTag)) {
      gpx.getOrCreateMetadata().setName(nodeText);
    } else if("author".equals(parentTag)) {
      // An author name is always stored on the metadata author, since readAuthor is only reached
      // from metadata in this parser.
      gpx.getOrCreateMetadata().getAuthor().setName(nodeText);
    } else if("wpt".equals(parentTag)) {
      GpxWaypoint point = gpx.getLastWaypoint();
      point.setName(nodeText);
    } else if("rte".equals(parentTag)) {
      gpx.getLastRoute().setName(nodeText);
    } else if("rtept".equals(parentTag)) {
      GpxWaypoint point = gpx.getLastRoute().getLastPoint();
      point.setName(nodeText);
    } else if("trk".equals(parentTag)) {
      gpx.getLastTrack().setName(nodeText);
    } else if("trkpt".equals(parentTag)) {
      GpxWaypoint point = gpx.getLastTrack().getLastSegment().getLastPoint();
      point.setName(nodeText);
    }
  }
  
  /**
   *Reads copyright year element.
   *@param e Node element.
   */
  private void readCopyrightYear(Element e) {
    String parentTag = e.getParentNode().getNodeName();
    String nodeText = getNodeText(e);

    if("copyright".equals(parentTag)) {
      gpx.getOrCreateMetadata().getCopyright().setYear(nodeText);
    }
  }
  
  /**
   *Reads keywords element.
   *@param e Node element.
   */
  private void readKeywords(Element e) {
    // Keywords count only directly under metadata; any other parent leaves the model unchanged.
    String parentTag = e.getParentNode().getNodeName();
    
    if("metadata".equals(parentTag)) {
      gpx.getOrCreateMetadata().setKeywords(getNodeText(e));
    }
  }
  
  /**
   *Reads license element.
   *@param e Node element.
   */
  private void readLicense(Element e) {
    String parentTag = e.getParentNode().getNodeName();
    String nodeText = getNodeText(e);

    if("copyright".equals(parentTag)) {
      gpx.getOrCreateMetadata().getCopyright().setLicense(nodeText);
    }
  }
  
  /**
   *Reads link text element.
   *@param e Node element.
   */
  private void readLinkText(Element e) {
    // The text element sits inside a link, so the owner is found from the grandparent rather than
    // the parent. For example, for trk → link → text the grandparent is "trk", and the text goes
    // to the last track's last link, the same owner readLink used for the href.
    String parentTag = e.getParentNode().getParentNode().getNodeName();
    String nodeText = getNodeText(e);
    GpxLink link;

    // The branches mirror readLink: metadata and author have a single link, routes and tracks use
    // their last link, and points use getOrCreateLastLink.
    if("metadata".equals(parentTag)) {
      link = gpx.getOrCreateMetadata().getLink();
    } else if("author".equals(parentTag)) {
      link = gpx.getOrCreateMetadata().getAuthor().getLink();
    } else if("wpt".equals(parentTag)) {
      GpxWaypoint point = gpx.getLastWaypoint();
      link = point.getOrCreateLastLink();
    } else if("rte".equals(parentTag)) {
      link = gpx.getLastRoute().getLastLink();
    } else if("rtept".equals(parentTag)) {
      GpxWaypoint point = gpx.getLastRoute().getLastPoint();
      link = point.getOrCreateLastLink();
    } else if("trk".equals(parentTag)) {
      link = gpx.getLastTrack().getLastLink();
    } else if("trkpt".equals(parentTag)) {
      GpxWaypoint point = gpx.getLastTrack().getLastSegment().getLastPoint();
      link = point.getOrCreateLastLink();
    } else {
      // A text element under any other grandparent is dropped without touching a link.
      return;
    }

    link.setText(nodeText);
  }
  
  /**
   *Reads time element.
   *@param e Node element.
   */
  private void readTime(Element e) {
    // Time is stored as the raw element text, with no parsing into a date type, so any format in
    // the file passes through unchanged.
    String parentTag = e.getParentNode().getNodeName();
    String nodeText = getNodeText(e);

    if("metadata".equals(parentTag)) {
      gpx.getOrCreateMetadata().setTime(nodeText);
    } else if("wpt".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastWaypoint();
      p.setTime(nodeText);
    } else if("rtept".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastRoute().getLastPoint();
      p.setTime(nodeText);
    } else if("trkpt".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastTrack().getLastSegment().getLastPoint();
      p.setTime(nodeText);
    }
  }
  
  /**
   *Reads type element.
   *@param e Node element.
   */
  private void readType(Element e) {
    // The parent tag is the element that directly encloses the type. When readLink dispatches a
    // type child, that parent is "link", which matches no branch here, so the method returns
    // without a change.
    String parentTag = e.getParentNode().getNodeName();
    String nodeText = getNodeText(e);
    GpxLink link;

    // For metadata and author the text goes to the owner's link, via the setType call after the
    // branches.
    if("metadata".equals(parentTag)) {
      link = gpx.getOrCreateMetadata().getLink();
    } else if("author".equals(parentTag)) {
      link = gpx.getOrCreateMetadata().getAuthor().getLink();
    } else if("wpt".equals(parentTag)) {
      // A point's, route's or track's own type is its classification (a track's picks its
      // colour), not a link's type.
      gpx.getLastWaypoint().setType(nodeText);
      return;
    } else if("rte".equals(parentTag)) {
      gpx.getLastRoute().setType(nodeText);
      return;
    } else if("rtept".equals(parentTag)) {
      gpx.getLastRoute().getLastPoint().setType(nodeText);
      return;
    } else if("trk".equals(parentTag)) {
      gpx.getLastTrack().setType(nodeText);
      return;
    } else if("trkpt".equals(parentTag)) {
      gpx.getLastTrack().getLastSegment().getLastPoint().setType(nodeText);
      return;
    } else {
      // Any other parent leaves the model unchanged.
      return;
    }

    // Reached only from the metadata and author branches; every other branch has already returned.
    link.setType(nodeText);
  }
  
  /**
   *Reads cmt element.
   *@param e Node element.
   */
  private void readCmt(Element e) {
    // Metadata has no comment branch, so a cmt under metadata is ignored.
    String parentTag = e.getParentNode().getNodeName();
    String nodeText = getNodeText(e);

    if("wpt".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastWaypoint();
      p.setComment(nodeText);
    } else if("rte".equals(parentTag)) {
      gpx.getLastRoute().setComment(nodeText);
    } else if("rtept".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastRoute().getLastPoint();
      p.setComment(nodeText);
    } else if("trk".equals(parentTag)) {
      gpx.getLastTrack().setComment(nodeText);
    } else if("trkpt".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastTrack().getLastSegment().getLastPoint();
      p.setComment(nodeText);
    }
  }
  
  /**
   *Reads waypoint element.
   *@param e Node element.
   */
  private void readWaypoint(Element e) {
    // The new waypoint is appended before the attributes and children are read, because every
    // reader below finds it through getLastWaypoint. Reversing the order would write into the
    // previous waypoint.
    gpx.getOrCreateWaypoints().add(new GpxWaypoint());

    NamedNodeMap nnm = e.getAttributes();

    for(int j=0;j<nnm.getLength();j++) {
      Attr a = (Attr)nnm.item(j);

      // For example, lat="47.5" and lon="-3.25" become BigDecimal values with scale 1 and 2. A
      // value that is not a plain decimal, including an empty attribute, throws
      // NumberFormatException out of the parse.
      if(a.getName().equals("lon")) {
        gpx.getLastWaypoint().setLongitude(new BigDecimal(a.getValue()));
      } else if(a.getName().equals("lat")) {
        gpx.getLastWaypoint().setLatitude(new BigDecimal(a.getValue()));
      }
    }

    // Child readers check the parent tag again, so each of them routes to the last waypoint
    // because this element's tag is "wpt".
    NodeList nchildren = e.getChildNodes();

    for(int j=0;j<nchildren.getLength();j++) {
      Node n = nchildren.item(j);

      if(n.getNodeType()==Node.ELEMENT_NODE) {
        Element child = (Element)n;

        if(child.getTagName().equals("name")) {
          readName(child);
        } else if(child.getTagName().equals("desc")) {
          readDesc(child);
        } else if(child.getTagName().equals("link")) {
          readLink(child);
        } else if(child.getTagName().equals("type")) {
          readType(child);
        } else if(child.getTagName().equals("time")) {
          readTime(child);
        } else if(child.getTagName().equals("extensions")) {
          readExtensions(child);
        } else if(child.getTagName().equals("ele")) {
          readEle(child);
        } else if(child.getTagName().equals("magvar")) {
          readMagvar(child);
        } else if(child.getTagName().equals("geoidheight")) {
          readGeoidHeight(child);
        } else if(child.getTagName().equals("cmt")) {
          readCmt(child);
        } else if(child.getTagName().equals("src")) {
          readSrc(child);
        } else if(child.getTagName().equals("sym")) {
          readSym(child);
        } else if(child.getTagName().equals("fix")) {
          readFix(child);
        } else if(child.getTagName().equals("sat")) {
          readSat(child);
        } else if(child.getTagName().equals("hdop")) {
          readHdop(child);
        } else if(child.getTagName().equals("vdop")) {
          readVdop(child);
        } else if(child.getTagName().equals("pdop")) {
          readPdop(child);
        } else if(child.getTagName().equals("ageofdgpsdata")) {
          readAgeOfDgpsData(child);
        } else if(child.getTagName().equals("dgpsid")) {
          readDgpsId(child);
        }
      }
    }
  }
  
  /**
   *Reads email element.
   *@param e Node element.
   */
  private void readEmail(Element e) {
    // The parent is not checked; both attributes go to the metadata author's email, matching
    // readAuthor being reached only from metadata.
    NamedNodeMap nnm = e.getAttributes();

    for(int j=0;j<nnm.getLength();j++) {
      Attr a = (Attr)nnm.item(j);

      if(a.getName().equals("domain")) {
        gpx.getOrCreateMetadata().getAuthor().getEmail().setDomain(a.getValue());
      } else if(a.getName().equals("id")) {
        gpx.getOrCreateMetadata().getAuthor().getEmail().setId(a.getValue());
      }
    }
  }
  
  /**
   *Reads element extension.
   *@param e Node element.
   */
  private void readExtensions(Element e) {
    // nodeText is the first child's value only, so an extensions element that starts with
    // whitespace yields that whitespace, and one whose first child is an element yields null.
    // Nested extension markup is not copied.
    String parentTag = e.getParentNode().getNodeName();
    String nodeText = getNodeText(e);

    if("gpx".equals(parentTag)) {
      // Root-level extensions are stored on the GpxRoot itself, which readGpx created.
      gpx.setExtensions(nodeText);
    } else if("metadata".equals(parentTag)) {
      gpx.getOrCreateMetadata().setExtensions(nodeText);
    } else if("wpt".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastWaypoint();
      p.setExtensions(nodeText);
    } else if("rte".equals(parentTag)) {
      gpx.getLastRoute().setExtensions(nodeText);
    } else if("rtept".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastRoute().getLastPoint();
      p.setExtensions(nodeText);
    } else if("trk".equals(parentTag)) {
      // Track extensions are not stored as text. The nested elements are scanned instead, and a
      // display colour found there becomes the track's type.
      readTrackExtension(e);
    } else if("trkseg".equals(parentTag)) {
      // The segment reached here is the one readTrackSegment appended just before dispatching its
      // children.
      gpx.getLastTrack().getLastSegment().setExtensions(nodeText);
    } else if("trkpt".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastTrack().getLastSegment().getLastPoint();
      p.setExtensions(nodeText);
    }
  }

  /**
   *Reads Garmin track extension element, descending into nested track extensions.
   *@param e Node element.
   */
  private void readTrackExtension(Element e) {
    // Only element children are inspected, and tags are matched with their literal "gpxx" prefix,
    // so the same extension written with a different prefix is ignored.
    NodeList nchildren = e.getChildNodes();

    for(int j=0;j<nchildren.getLength();j++) {
      Node n = nchildren.item(j);

      if(n.getNodeType()==Node.ELEMENT_NODE) {
        Element child = (Element)n;

        // Recursion descends through nested TrackExtension wrappers until a DisplayColor is
        // reached, at any depth.
        if(child.getTagName().equals("gpxx:TrackExtension")) {
          readTrackExtension(child);
        } else if(child.getTagName().equals("gpxx:DisplayColor")) {
          // The colour text overwrites any type set earlier from a type child of the same track.
          // When both are present, whichever comes later in the document wins.
          gpx.getLastTrack().setType(getNodeText(child));
        }
      }
    }
  }

  /**
   *Reads elevation element.
   *@param e Node element.
   */
  private void readEle(Element e) {
    // Elevation applies only to points; an ele under any other parent is ignored.
    String parentTag = e.getParentNode().getNodeName();
    String nodeText = getNodeText(e);

    if("wpt".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastWaypoint();
      // For example, "123.4" becomes BigDecimal 123.4. Empty text or null from getNodeText makes
      // the BigDecimal constructor throw, and nothing here catches it.
      p.setElevation(new BigDecimal(nodeText));
    } else if("rtept".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastRoute().getLastPoint();
      p.setElevation(new BigDecimal(nodeText));
    } else if("trkpt".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastTrack().getLastSegment().getLastPoint();
      p.setElevation(new BigDecimal(nodeText));
    }
  }

  /**
   *Reads magnetic variation element.
   *@param e Node element.
   */
  private void readMagvar(Element e) {
    // Magnetic variation follows the same point-only routing and BigDecimal parsing as elevation.
    String parentTag = e.getParentNode().getNodeName();
    String nodeText = getNodeText(e);

    if("wpt".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastWaypoint();
      p.setMagneticVariation(new BigDecimal(nodeText));
    } else if("rtept".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastRoute().getLastPoint();
      p.setMagneticVariation(new BigDecimal(nodeText));
    } else if("trkpt".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastTrack().getLastSegment().getLastPoint();
      p.setMagneticVariation(new BigDecimal(nodeText));
    }
  }

  /**
   *Reads geoid height element.
   *@param e Node element.
   */
  private void readGeoidHeight(Element e) {
    // Geoid height follows the same point-only routing and BigDecimal parsing as elevation.
    String parentTag = e.getParentNode().getNodeName();
    String nodeText = getNodeText(e);

    if("wpt".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastWaypoint();
      p.setGeoidHeight(new BigDecimal(nodeText));
    } else if("rtept".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastRoute().getLastPoint();
      p.setGeoidHeight(new BigDecimal(nodeText));
    } else if("trkpt".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastTrack().getLastSegment().getLastPoint();
      p.setGeoidHeight(new BigDecimal(nodeText));
    }
  }

  /**
   *Reads source element.
   *@param e Node element.
   */
  private void readSrc(Element e) {
    // Unlike the point-only readers, source is also accepted on routes and tracks, going to the
    // last appended one of each.
    String parentTag = e.getParentNode().getNodeName();
    String nodeText = getNodeText(e);

    if("wpt".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastWaypoint();
      p.setSource(nodeText);
    } else if("rte".equals(parentTag)) {
      gpx.getLastRoute().setSource(nodeText);
    } else if("rtept".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastRoute().getLastPoint();
      p.setSource(nodeText);
    } else if("trk".equals(parentTag)) {
      gpx.getLastTrack().setSource(nodeText);
    } else if("trkpt".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastTrack().getLastSegment().getLastPoint();
      p.setSource(nodeText);
    }
  }

  /**
   *Reads symbol element.
   *@param e Node element.
   */
  private void readSym(Element e) {
    // Symbol applies only to the three point kinds; other parents are ignored.
    String parentTag = e.getParentNode().getNodeName();
    String nodeText = getNodeText(e);

    if("wpt".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastWaypoint();
      p.setSymbol(nodeText);
    } else if("rtept".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastRoute().getLastPoint();
      p.setSymbol(nodeText);
    } else if("trkpt".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastTrack().getLastSegment().getLastPoint();
      p.setSymbol(nodeText);
    }
  }

  /**
   *Reads fix element.
   *@param e Node element.
   */
  private void readFix(Element e) {
    // The fix value is kept as raw text with no check against a set of allowed values.
    String parentTag = e.getParentNode().getNodeName();
    String nodeText = getNodeText(e);

    if("wpt".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastWaypoint();
      p.setFix(nodeText);
    } else if("rtept".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastRoute().getLastPoint();
      p.setFix(nodeText);
    } else if("trkpt".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastTrack().getLastSegment().getLastPoint();
      p.setFix(nodeText);
    }
  }

  /**
   *Reads satellites element.
   *@param e Node element.
   */
  private void readSat(Element e) {
    // Satellite counts are parsed as integers, so "7" is accepted but "7.0" or empty text throws
    // NumberFormatException.
    String parentTag = e.getParentNode().getNodeName();
    String nodeText = getNodeText(e);

    if("wpt".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastWaypoint();
      p.setSatellites(new BigInteger(nodeText));
    } else if("rtept".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastRoute().getLastPoint();
      p.setSatellites(new BigInteger(nodeText));
    } else if("trkpt".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastTrack().getLastSegment().getLastPoint();
      p.setSatellites(new BigInteger(nodeText));
    }
  }

  /**
   *Reads HDOP element.
   *@param e Node element.
   */
  private void readHdop(Element e) {
    // Dilution values are parsed as BigDecimal, so "1.2" keeps its exact decimal form rather than
    // being rounded as a double would be.
    String parentTag = e.getParentNode().getNodeName();
    String nodeText = getNodeText(e);

    if("wpt".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastWaypoint();
      p.setHdop(new BigDecimal(nodeText));
    } else if("rtept".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastRoute().getLastPoint();
      p.setHdop(new BigDecimal(nodeText));
    } else if("trkpt".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastTrack().getLastSegment().getLastPoint();
      p.setHdop(new BigDecimal(nodeText));
    }
  }

  /**
   *Reads VDOP element.
   *@param e Node element.
   */
  private void readVdop(Element e) {
    // Same routing and parsing as readHdop, for the vertical value.
    String parentTag = e.getParentNode().getNodeName();
    String nodeText = getNodeText(e);

    if("wpt".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastWaypoint();
      p.setVdop(new BigDecimal(nodeText));
    } else if("rtept".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastRoute().getLastPoint();
      p.setVdop(new BigDecimal(nodeText));
    } else if("trkpt".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastTrack().getLastSegment().getLastPoint();
      p.setVdop(new BigDecimal(nodeText));
    }
  }

  /**
   *Reads PDOP element.
   *@param e Node element.
   */
  private void readPdop(Element e) {
    // Same routing and parsing as readHdop, for the position value.
    String parentTag = e.getParentNode().getNodeName();
    String nodeText = getNodeText(e);

    if("wpt".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastWaypoint();
      p.setPdop(new BigDecimal(nodeText));
    } else if("rtept".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastRoute().getLastPoint();
      p.setPdop(new BigDecimal(nodeText));
    } else if("trkpt".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastTrack().getLastSegment().getLastPoint();
      p.setPdop(new BigDecimal(nodeText));
    }
  }

  /**
   *Reads age of DGPS data element.
   *@param e Node element.
   */
  private void readAgeOfDgpsData(Element e) {
    // Parsed as BigDecimal, so fractional ages such as "0.5" are kept exactly.
    String parentTag = e.getParentNode().getNodeName();
    String nodeText = getNodeText(e);

    if("wpt".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastWaypoint();
      p.setAgeOfDgpsData(new BigDecimal(nodeText));
    } else if("rtept".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastRoute().getLastPoint();
      p.setAgeOfDgpsData(new BigDecimal(nodeText));
    } else if("trkpt".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastTrack().getLastSegment().getLastPoint();
      p.setAgeOfDgpsData(new BigDecimal(nodeText));
    }
  }

  /**
   *Reads DGPS station element.
   *@param e Node element.
   */
  private void readDgpsId(Element e) {
    // The station id is stored as raw text and not parsed as a number.
    String parentTag = e.getParentNode().getNodeName();
    String nodeText = getNodeText(e);

    if("wpt".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastWaypoint();
      p.setDgpsId(nodeText);
    } else if("rtept".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastRoute().getLastPoint();
      p.setDgpsId(nodeText);
    } else if("trkpt".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastTrack().getLastSegment().getLastPoint();
      p.setDgpsId(nodeText);
    }
  }

  /**
   *Reads route element.
   *@param e Node element.
   */
  private void readRoute(Element e) {
    // The route is appended first so the child readers below, which look for the parent tag "rte",
    // write into it through getLastRoute.
    gpx.getOrCreateRoutes().add(new GpxRoute());

    NodeList nchildren = e.getChildNodes();

    for(int j=0;j<nchildren.getLength();j++) {
      Node n = nchildren.item(j);

      if(n.getNodeType()==Node.ELEMENT_NODE) {
        Element child = (Element)n;

        // Children are read in document order. A later name, cmt or similar element overwrites an
        // earlier one on the same route, while each rtept adds a new point.
        if(child.getTagName().equals("name")) {
          readName(child);
        } else if(child.getTagName().equals("desc")) {
          readDesc(child);
        } else if(child.getTagName().equals("link")) {
          readLink(child);
        } else if(child.getTagName().equals("type")) {
          readType(child);
        } else if(child.getTagName().equals("extensions")) {
          readExtensions(child);
        } else if(child.getTagName().equals("cmt")) {
          readCmt(child);
        } else if(child.getTagName().equals("src")) {
          readSrc(child);
        } else if(child.getTagName().equals("number")) {
          readNumber(child);
        } else if(child.getTagName().equals("rtept")) {
          readRoutePoint(child);
        }
      }
    }
  }

  /**
   *Reads route point element.
   *@param e Node element.
   */
  private void readRoutePoint(Element e) {
    // The point is appended to the last route, the one readRoute appended, before any attribute or
    // child is read, so getLastPoint in every reader below resolves to this point.
    gpx.getLastRoute().getOrCreatePoints().add(new GpxWaypoint());

    NamedNodeMap nnm = e.getAttributes();

    for(int j=0;j<nnm.getLength();j++) {
      Attr a = (Attr)nnm.item(j);

      if(a.getName().equals("lon")) {
        gpx.getLastRoute().getLastPoint().setLongitude(new BigDecimal(a.getValue()));
      } else if(a.getName().equals("lat")) {
        gpx.getLastRoute().getLastPoint().setLatitude(new BigDecimal(a.getValue()));
      }
    }

    // Child dispatch mirrors readWaypoint; the readers tell the route point apart by the parent
    // tag "rtept".
    NodeList nchildren = e.getChildNodes();

    for(int j=0;j<nchildren.getLength();j++) {
      Node n = nchildren.item(j);

      if(n.getNodeType()==Node.ELEMENT_NODE) {
        Element child = (Element)n;

        if(child.getTagName().equals("name")) {
          readName(child);
        } else if(child.getTagName().equals("desc")) {
          readDesc(child);
        } else if(child.getTagName().equals("link")) {
          readLink(child);
        } else if(child.getTagName().equals("type")) {
          readType(child);
        } else if(child.getTagName().equals("time")) {
          readTime(child);
        } else if(child.getTagName().equals("extensions")) {
          readExtensions(child);
        } else if(child.getTagName().equals("ele")) {
          readEle(child);
        } else if(child.getTagName().equals("magvar")) {
          readMagvar(child);
        } else if(child.getTagName().equals("geoidheight")) {
          readGeoidHeight(child);
        } else if(child.getTagName().equals("cmt")) {
          readCmt(child);
        } else if(child.getTagName().equals("src")) {
          readSrc(child);
        } else if(child.getTagName().equals("sym")) {
          readSym(child);
        } else if(child.getTagName().equals("fix")) {
          readFix(child);
        } else if(child.getTagName().equals("sat")) {
          readSat(child);
        } else if(child.getTagName().equals("hdop")) {
          readHdop(child);
        } else if(child.getTagName().equals("vdop")) {
          readVdop(child);
        } else if(child.getTagName().equals("pdop")) {
          readPdop(child);
        } else if(child.getTagName().equals("ageofdgpsdata")) {
          readAgeOfDgpsData(child);
        } else if(child.getTagName().equals("dgpsid")) {
          readDgpsId(child);
        }
      }
    }
  }

  /**
   *Reads route number element.
   *@param e Node element.
   */
  private void readNumber(Element e) {
    // Number is accepted only on routes and tracks, and it must be an integer string; "3" gives
    // BigInteger 3, while "3.0" throws NumberFormatException.
    String parentTag = e.getParentNode().getNodeName();
    String nodeText = getNodeText(e);

    if("rte".equals(parentTag)) {
      gpx.getLastRoute().setNumber(new BigInteger(nodeText));
    } else if("trk".equals(parentTag)) {
      gpx.getLastTrack().setNumber(new BigInteger(nodeText));
    }
  }

  /**
   *Reads track element.
   *@param e Node element.
   */
  private void readTrack(Element e) {
    // The track is appended before its children are read, so readName, readExtensions and the
    // other readers find it through getLastTrack.
    gpx.getOrCreateTracks().add(new GpxTrack());

    NodeList nchildren = e.getChildNodes();

    for(int j=0;j<nchildren.getLength();j++) {
      Node n = nchildren.item(j);
      if(n.getNodeType()==Node.ELEMENT_NODE) {
        Element child = (Element)n;

        if(child.getTagName().equals("name")) {
          readName(child);
        } else if(child.getTagName().equals("desc")) {
          readDesc(child);
        } else if(child.getTagName().equals("link")) {
          readLink(child);
        } else if(child.getTagName().equals("type")) {
          readType(child);
        } else if(child.getTagName().equals("extensions")) {
          readExtensions(child);
        } else if(child.getTagName().equals("cmt")) {
          readCmt(child);
        } else if(child.getTagName().equals("src")) {
          readSrc(child);
        } else if(child.getTagName().equals("number")) {
          readNumber(child);
        } else if(child.getTagName().equals("trkseg")) {
          readTrackSegment(child);
        }
      }
    }
  }

  /**
   *Reads track segment element.
   *@param e Node element.
   */
  private void readTrackSegment(Element e) {
    // A segment needs an enclosing track, since it is added to the last track appended by
    // readTrack.
    gpx.getLastTrack().getOrCreateSegments().add(new GpxTrackSegment());

    NodeList nchildren = e.getChildNodes();
    
    for(int j=0;j<nchildren.getLength();j++) {
      Node n = nchildren.item(j);
      if(n.getNodeType()==Node.ELEMENT_NODE) {
        Element child = (Element)n;

        // Segment extensions reach readExtensions, which stores the raw text on this segment
        // because the parent tag is "trkseg".
        if(child.getTagName().equals("extensions")) {
          readExtensions(child);
        } else if(child.getTagName().equals("trkpt")) {
          readTrackPoint(child);
        }
      }
    }
  }

  /**
   *Reads track point element.
   *@param e Node element.
   */
  private void readTrackPoint(Element e) {
    // The point goes into the last segment of the last track, and must be appended before the
    // attributes are read, since both coordinate setters look it up through getLastPoint.
    gpx.getLastTrack().getLastSegment().getOrCreatePoints().add(new GpxWaypoint());

    NamedNodeMap nnm = e.getAttributes();

    for(int j=0;j<nnm.getLength();j++) {
      Attr a = (Attr)nnm.item(j);

      if(a.getName().equals("lon")) {
        gpx.getLastTrack().getLastSegment().getLastPoint().setLongitude(new BigDecimal(a.getValue()));
      } else if(a.getName().equals("lat")) {
        gpx.getLastTrack().getLastSegment().getLastPoint().setLatitude(new BigDecimal(a.getValue()));
      }
    }

    // Child dispatch mirrors readWaypoint; the readers find this point through the parent tag
    // "trkpt".
    NodeList nchildren = e.getChildNodes();

    for(int j=0;j<nchildren.getLength();j++) {
      Node n = nchildren.item(j);
      if(n.getNodeType()==Node.ELEMENT_NODE) {
        Element child = (Element)n;

        if(child.getTagName().equals("name")) {
          readName(child);
        } else if(child.getTagName().equals("desc")) {
          readDesc(child);
        } else if(child.getTagName().equals("link")) {
          readLink(child);
        } else if(child.getTagName().equals("type")) {
          readType(child);
        } else if(child.getTagName().equals("time")) {
          readTime(child);
        } else if(child.getTagName().equals("extensions")) {
          readExtensions(child);
        } else if(child.getTagName().equals("ele")) {
          readEle(child);
        } else if(child.getTagName().equals("magvar")) {
          readMagvar(child);
        } else if(child.getTagName().equals("geoidheight")) {
          readGeoidHeight(child);
        } else if(child.getTagName().equals("cmt")) {
          readCmt(child);
        } else if(child.getTagName().equals("src")) {
          readSrc(child);
        } else if(child.getTagName().equals("sym")) {
          readSym(child);
        } else if(child.getTagName().equals("fix")) {
          readFix(child);
        } else if(child.getTagName().equals("sat")) {
          readSat(child);
        } else if(child.getTagName().equals("hdop")) {
          readHdop(child);
        } else if(child.getTagName().equals("vdop")) {
          readVdop(child);
        } else if(child.getTagName().equals("pdop")) {
          readPdop(child);
        } else if(child.getTagName().equals("ageofdgpsdata")) {
          readAgeOfDgpsData(child);
        } else if(child.getTagName().equals("dgpsid")) {
          readDgpsId(child);
        }
      }
    }
  }
  
  /**
   *Reads description element.
   *@param e Node element.
   */
  private void readDesc(Element e) {
    // The parent tag names the owner, as in readName.
    String parentTag = e.getParentNode().getNodeName();
    String nodeText = getNodeText(e);

    // TextUtils.isEmpty is true for null or a zero-length string, so an empty desc element, or one
    // whose first child is an element, leaves an earlier description untouched rather than
    // clearing it.
    if(TextUtils.isEmpty(nodeText)) {
      return;
    }

    // Metadata uses setDesc while the other owners use setDescription; both receive the same text.
    if("metadata".equals(parentTag)) {
      gpx.getOrCreateMetadata().setDesc(nodeText);
    } else if("wpt".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastWaypoint();
      p.setDescription(nodeText);
    } else if("rte".equals(parentTag)) {
      gpx.getLastRoute().setDescription(nodeText);
    } else if("rtept".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastRoute().getLastPoint();
      p.setDescription(nodeText);
    } else if("trk".equals(parentTag)) {
      gpx.getLastTrack().setDescription(nodeText);
    } else if("trkpt".equals(parentTag)) {
      GpxWaypoint p = gpx.getLastTrack().getLastSegment().getLastPoint();
      p.setDescription(nodeText);
    }
  }
  
  /**
   *Reads link element.
   *@param e Node element.
   */
  private void readLink(Element e) {
    // The owner is read from the link's parent tag once, before the attributes are scanned.
    String parentTag = e.getParentNode().getNodeName();
    
    NamedNodeMap nnm = e.getAttributes();
    
    for(int j=0;j<nnm.getLength();j++) {
      Attr a = (Attr)nnm.item(j);
      
      // Only href is handled among the attributes. When it is absent, no owner link is looked up
      // or created here, although the text and type children are still dispatched below.
      if(a.getName().equals("href")) {
        GpxLink link;

        // Metadata and author have one link each, routes and tracks expose their last link, and
        // points use getOrCreateLastLink, so a link is created for a point on demand.
        if("metadata".equals(parentTag)) {
          link = gpx.getOrCreateMetadata().getLink();
        } else if("author".equals(parentTag)) {
          link = gpx.getOrCreateMetadata().getAuthor().getLink();
        } else if("wpt".equals(parentTag)) {
          GpxWaypoint point = gpx.getLastWaypoint();
          link = point.getOrCreateLastLink();
        } else if("rte".equals(parentTag)) {
          link = gpx.getLastRoute().getLastLink();
        } else if("rtept".equals(parentTag)) {
          GpxWaypoint point = gpx.getLastRoute().getLastPoint();
          link = point.getOrCreateLastLink();
        } else if("trk".equals(parentTag)) {
          link = gpx.getLastTrack().getLastLink();
        } else if("trkpt".equals(parentTag)) {
          GpxWaypoint point = gpx.getLastTrack().getLastSegment().getLastPoint();
          link = point.getOrCreateLastLink();
        } else {
          // continue rather than return, so the children below are still dispatched when the
          // parent is unknown.
          continue;
        }

        link.setHref(a.getValue());
      }
    }
    
    // The children are read after the href, so a text child reaches readLinkText, which finds the
    // owner from its grandparent, after the href has been written.
    NodeList nchildren = e.getChildNodes();
    
    for(int j=0;j<nchildren.getLength();j++) {
      Node n = nchildren.item(j);
      
      if(n.getNodeType()==Node.ELEMENT_NODE) {
        Element child = (Element)n;
        
        // A type child goes to readType, which takes its owner from the parent tag "link".
        if(child.getTagName().equals("text")) {
          readLinkText(child);
        } else if(child.getTagName().equals("type")) {
          readType(child);
        }
      }
    }
  }
           
  /**
   *Reads author element.
   *@param e Node element.
   */
  private void readAuthor(Element e) {
    // The author element itself carries no data here; its name, email and link children each route
    // to the metadata author, the first two on their own and the link through the parent tag
    // "author".
    NodeList nchildren = e.getChildNodes();

    for(int j=0;j<nchildren.getLength();j++) {
      Node n = nchildren.item(j);

      if(n.getNodeType()==Node.ELEMENT_NODE) {
        Element child = (Element)n;

        if(child.getTagName().equals("name")) {
          readName(child);
        } else if(child.getTagName().equals("email")) {
          readEmail(child);
        } else if(child.getTagName().equals("link")) {
          readLink(child);
        }
      }
    }
  }
  
  /**
   *Reads bounds element.
   *@param e Node element.
   */
  private void readBounds(Element e) {
    // Bounds are written to metadata whatever the parent, each attribute as BigDecimal. For
    // example, minlat="45.0" becomes 45.0, and an attribute that is not a number aborts the parse
    // with NumberFormatException.
    NamedNodeMap nodeMap = e.getAttributes();

    for(int j=0;j<nodeMap.getLength();j++) {
      Attr a = (Attr)nodeMap.item(j);

      if(a.getName().equals("maxlon")) {
        gpx.getOrCreateMetadata().getBounds().setMaxLon(new BigDecimal(a.getValue()));
      } else if(a.getName().equals("maxlat")) {
        gpx.getOrCreateMetadata().getBounds().setMaxLat(new BigDecimal(a.getValue()));
      } else if(a.getName().equals("minlon")) {
        gpx.getOrCreateMetadata().getBounds().setMinLon(new BigDecimal(a.getValue()));
      } else if(a.getName().equals("minlat")) {
        gpx.getOrCreateMetadata().getBounds().setMinLat(new BigDecimal(a.getValue()));
      }
    }
  }
        
  /**
   *Reads copyright element.
   *@param e Node element.
   */
  private void readCopyright(Element e) {
    NamedNodeMap nnm = e.getAttributes();

    for(int j=0;j<nnm.getLength();j++) {
      Attr a = (Attr)nnm.item(j);

      if(a.getName().equals("author")) {
        gpx.getOrCreateMetadata().getCopyright().setAuthor(a.getValue());
      }
    }

    NodeList nchildren = e.getChildNodes();

    for(int j=0;j<nchildren.getLength();j++) {
      Node n = nchildren.item(j);

      if(n.getNodeType()==Node.ELEMENT_NODE) {
        Element child = (Element)n;
        
        if(child.getTagName().equals("year")) {
          readCopyrightYear(child);
        } else if(child.getTagName().equals("license")) {
          readLicense(child);
        }
      }
    }
  }
  
}
