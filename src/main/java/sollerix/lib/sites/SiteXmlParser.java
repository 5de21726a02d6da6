package sollerix.lib.sites;

import sollerix.lib.AppBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 ***************************************************************************************************************************************
 * Site XML file parser class
 **************************************************************************************************************************************
 */
public class SiteXmlParser
{
  private ArrayList<String> strings=new ArrayList<String>();
  /**
   * Returned even when the file is missing or parsing fails, so callers get an empty list, never
   * null.
   */
  private RegionList regions=new RegionList();

  /**
   *************************************************************************************************************************************
   * Parse a file and create a region list
   * @param file the XML file
   *************************************************************************************************************************************
   */
  private SiteXmlParser(File file)
  {
    // A missing file leaves the region list empty.
    if (!file.exists())
      return;

    FileInputStream stream=null;
    try
    {
      stream=new FileInputStream(file);

      parseStream(stream);
    }
    catch (FileNotFoundException e)
    {
      e.printStackTrace();
    }
    finally
    {
      try
      {
        if (stream!=null)
          stream.close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   *-------------------------------------------------------------------------------------------------------------------------------------
   * static function to parse a site XML file and return a region list
   * @param file the XML file
   * @return the region list
   *-------------------------------------------------------------------------------------------------------------------------------------
   */
  public static RegionList parse(File file)
  {
    // The constructor does all the parsing, and this method is the only way to create a parser.
    SiteXmlParser parser=new SiteXmlParser(file);

    return parser.getRegions();
  }

  /**
   ************************************************************************************************************************************
   * Read the data from a stream
   * @param stream the POI data stream
   ***********************************************************************************************************************************
   */
  private void parseStream(InputStream stream)
  {
    // Parse the document into a DOM document
    try
    {
      Document document=readDocument(stream);
      // A null document returns before the index refresh, leaving the regions empty.
      if (document==null)
        return;

      // Read the document
      readElements(document);
    }
    catch (Exception e)
    {
      // After an exception the remaining elements are skipped. Regions already read stay, and the
      // index below is still refreshed.
      e.printStackTrace();
    }

    // Refresh the index
    regions.refreshIndex();
  }

  /**
   ************************************************************************************************************************************
   * Convert a string to a double
   * @param value the string
   * @return the double
   ***********************************************************************************************************************************
   */
  private double toDouble(String value)
  {
    // Null, empty and unparsable text all give 0.
    double d=0;

    if (value==null||
        value.length()==0)
      return d;

    try
    {
      d=Double.parseDouble(value);
    }
    catch (Exception e)
    {
      // Ignore
    }

    return d;
  }

  /**
   ************************************************************************************************************************************
   * Convert a string to an int
   * @param value the string
   * @return the int
   ***********************************************************************************************************************************
   */
  private int toInt(String value)
  {
    if (value==null||
        value.length()==0)
      return 0;

    try
    {
      // Text that is not a whole number in int range, such as "12.5" or "3000000000", gives 0.
      return Integer.parseInt(value);
    }
    catch (Exception e)
    {
      return 0;
    }
  }

  /**
   ************************************************************************************************************************************
   * Convert a string to a long
   * @param value the string
   * @return the long
   ***********************************************************************************************************************************
   */
  private long toLong(String value)
  {
    long id=0;

    if (value==null||
        value.length()==0)
      return id;

    try
    {
      // As with toInt, a malformed or out-of-range value gives 0.
      id=Long.parseLong(value);
    }
    catch (Exception e)
    {
      // Ignore
    }

    return id;
  }

  /**
   ************************************************************************************************************************************
   * Parse the elements in a Document
   * @param document the Document
   ***********************************************************************************************************************************
   */
  private void readElements(Document document)
  {
    // Read the root document
    Element rootElement=document.getDocumentElement();

    if (rootElement==null)
      return;

    // The root tag must be exactly "Document"; any other root yields no regions.
    if (!rootElement.getTagName().equals("Document"))
      return;

    // Parse the elements in the Document
    NodeList nodes=rootElement.getChildNodes();
    // Only direct children of the root are read, in document order, and unknown tags are ignored.
    // A POINT is attached to a region found by id, so the REGION or REGIONS it refers to must come
    // earlier in the file, or the point is dropped.
    for (int n=0; n<nodes.getLength(); n++)
    {
      // Make sure this is an element
      Node node=nodes.item(n);
      if (node.getNodeType()!=Node.ELEMENT_NODE)
        continue;

      Element element=(Element)node;

      if (element.getTagName().equals("REGIONS"))
        parseRegions(element);
      else if (element.getTagName().equals("REGION"))
        parseRegion(element);
      else if (element.getTagName().equals("GEOLOGY"))
        parseGeology(element);
      else if (element.getTagName().equals("POINT"))
        parsePoint(element);
    }
  }

  /**
   ************************************************************************************************************************************
   * Read a region node
   * @param node the node to read
   ***********************************************************************************************************************************
   */
  private void parseRegion(Node node)
  {
    // Make sure this is an element
    if (node.getNodeType()!=Node.ELEMENT_NODE)
      return;

    Region2 region=new Region2();

    NodeList nodes=node.getChildNodes();
    // node is reused for each child in turn.
    for (int j=0; j<nodes.getLength(); j++)
    {
      node=nodes.item(j);
      if (node.getNodeType()!=Node.ELEMENT_NODE)
        continue;

      // Read the region data
      Element element=(Element)node;
      String value=element.getTextContent();
      // A lone "-" stands for an empty value.
      if (value.equals("-"))
        value="";

      // A missing or unparsable ID gives region id 0.
      if (element.getTagName().equals("ID"))
        region.setId(toLong(value));
      else if (element.getTagName().equals("GRNAME"))
        region.setNameGr(value);
      else if (element.getTagName().equals("ENNAME"))
        region.setNameEn(value);
    }

    // Add the region to the list
    regions.add(region);
  }

  /**
   ************************************************************************************************************************************
   * Read the node for the regions information
   * @param element the regions element
   ***********************************************************************************************************************************
   */
  private void parseRegions(Element element)
  {
    NodeList nodes=element.getChildNodes();
    // Non-element children, such as whitespace text, are skipped inside parseRegion.
    for (int i=0; i<nodes.getLength(); i++)
      parseRegion(nodes.item(i));
  }

  /**
   ************************************************************************************************************************************
   * Create a POI from a POINT node
   * @param node the node to read
   ***********************************************************************************************************************************
   */
  private void parsePoint(Node node)
  {
    // Make sure this is an element
    if (node.getNodeType()!=Node.ELEMENT_NODE)
      return;

    Site site=AppBase.getInstance().createSite();

    NodeList nodes=node.getChildNodes();
    for (int j=0; j<nodes.getLength(); j++)
    {
      node=nodes.item(j);
      if (node.getNodeType()!=Node.ELEMENT_NODE)
        continue;

      // Read the POI data
      Element element=(Element)node;
      String value=element.getTextContent();
      if (value.equals("-"))
        value="";

      // The tag set depends on the global XML type. The Normal set never reads REGION_ID, so the
      // region lookup below uses whatever region id the new Site already carries.
      if (Site.getXmlType()==Site.SiteXmlType.Normal)
      {
        if (element.getTagName().equals("POS2"))
        {
          site.setLocation(value);
        }
        else if (element.getTagName().equals("NAME"))
        {
          site.setName(value);
        }
        else if (element.getTagName().equals("COMMENT"))
        {
          site.applyExtra(value);
        }
        else if (element.getTagName().equals("POI_ID"))
        {
          site.setExtra(value);
        }
        else if (element.getTagName().equals("TYPE_POI"))
        {
          site.setType(value);
        }
      }
      else
      {
        if (element.getTagName().equals("ID"))
          site.setId(toLong(value));
        else if (element.getTagName().equals("TYPE"))
          site.setType(value);
        else if (element.getTagName().equals("GRNAME"))
          site.setNameGr(value);
        else if (element.getTagName().equals("ENNAME"))
          site.setNameEn(value);
        else if (element.getTagName().equals("REGION_ID"))
          site.setRegionId(toLong(value));
        else if (element.getTagName().equals("GRSUBREGION"))
          site.setSubRegionGr(value);
        else if (element.getTagName().equals("ENSUBREGION"))
          site.setSubRegionEn(value);
        else if (element.getTagName().equals("CENTER_X"))
          site.setX(toDouble(value));
        else if (element.getTagName().equals("CENTER_Y"))
          site.setY(toDouble(value));
        else if (element.getTagName().equals("GRTITLE"))
          site.setTitleGr(value);
        else if (element.getTagName().equals("ENTITLE"))
          site.setTitleEn(value);
        else if (element.getTagName().equals("GRDESCRIPTION"))
          site.setDescGr(value);
        else if (element.getTagName().equals("ENDESCRIPTION"))
          site.setDescEn(value);
        else if (element.getTagName().equals("LEVEL"))
          site.setLevel(toInt(value));
        else if (element.getTagName().equals("PHOTO"))
          site.setPhotos(value);
        else if (element.getTagName().equals("GRURL"))
          site.setUrlGr(value);
        else if (element.getTagName().equals("ENURL"))
          site.setUrlEn(value);
        else if (element.getTagName().equals("ENHTMLPAGE"))
          site.setHtmlEn(value);
        else if (element.getTagName().equals("GRHTMLPAGE"))
          site.setHtmlGr(value);
        else if (element.getTagName().equals("ELEVATION"))
          site.setElevation(toInt(value));
        else if (element.getTagName().equals("ENPAGE_TITLE"))
          site.setPageEn(value);
        else if (element.getTagName().equals("GRPAGE_TITLE"))
          site.setPageGr(value);
      }
    }

    // Find the region for the site and add it to the region
    Region2 region=(site.getRegionId()==null) ? null : regions.findById(site.getRegionId());
    // Points without a matching region are dropped without notice.
    if (region==null)
      return;

    region.getSites().add(site);
  }

  /**
   ************************************************************************************************************************************
   * Read the POINT nodes for the GEOLOGY node
   * @param element the GEOLOGY element
   ***********************************************************************************************************************************
   */
  private void parseGeology(Element element)
  {
    NodeList nodes=element.getChildNodes();
    for (int i=0; i<nodes.getLength(); i++)
    {
      // Each point is guarded on its own, so one bad point is skipped and the rest of the GEOLOGY
      // block still loads. A failing top-level POINT instead ends reading at the catch in
      // parseStream.
      try
      {
        parsePoint(nodes.item(i));
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   ************************************************************************************************************************************
   * Read the XML file
   * @param stream the XML stream
   * @return the Document
   ***********************************************************************************************************************************
   */
  protected Document readDocument(InputStream stream)
  {
    if (stream==null)
      return null;

    DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();

    // Do not resolve external entities, where the parser supports it
    try
    {
      // setFeature throws when the parser does not know a feature, and parsing then goes ahead
      // with the parser's defaults.
      factory.setFeature("http://xml.org/sax/features/external-general-entities",false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
    }
    catch (ParserConfigurationException e)
    {
      // Not supported by this parser
    }
    // Entity references are kept as nodes rather than replaced with their text.
    factory.setExpandEntityReferences(false);

    Document document=null;
    try
    {
      DocumentBuilder builder=factory.newDocumentBuilder();
      // Any parse error is printed and null is returned, which parseStream treats as no data.
      document=builder.parse(stream);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return document;
  }

  /**
   ************************************************************************************************************************************
   * Get the parsed region list
   * @return the region list
   ***********************************************************************************************************************************
   */
  public RegionList getRegions()
  {
    return regions;
  }
}
