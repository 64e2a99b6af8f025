/*
 * Describes stored queries as a kind of plugin content. It ties them to the query data provider's
 * UUID and the data key "query", builds a QueryStructure from plugin data, and supplies the list
 * icon and display names. Titles of individual queries are read through the repository session,
 * which must be set first.
 */
package se.pelrabex.mt.queries.storage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.xml.PluginContent;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.repository.session.RepositorySession;

public class QueryContent implements PluginContent<QueryStructure> {
  
  private final AtomicReference<RepositorySession> session =
          new AtomicReference<>();

  public String getDataProviderUUID() {
    return QueryDataProvider.PROVIDER_UUID.toString();
  }

  public String getDataKey() {
    return "query";
  }

  public Class<QueryStructure> getStructureType() {
    return QueryStructure.class;
  }  
  
  @Override
  public QueryStructure createPluginStructure(MTPluginData data) {
    return new QueryStructure(data);
  }

  /**
   * Only the width picks the icon: above 16 the 32-pixel one, otherwise the 16-pixel one; height
   * and inverted are ignored. On any IOException the error is logged and null is returned.
   */
  public InputStream getContentIconStream(int w, int h, boolean inverted) {
    try {
      final String url;

      if (w > 16) {
        url = "icon:t32/list.png";
      } else {
        url = "icon:t16/list.png";
      }

      return new URL(url).openStream();
    } catch (
            IOException ex) {
      Logger.getLogger(this.getClass().getName()).
              log(Level.SEVERE, null, ex);
    }
    return null;
  }
  
  public InputStream getDataIconStream(MTPluginData data, 
          int w, int h, boolean inverted) {
    return getContentIconStream(w, h, inverted);
  }

  public String getContentDisplayName() {
    return Babel.getInstance().getString(
            "QueryContent.title");
  }

  /**
   * Builds a new StoredQuery over the session's store on each call; it throws a
   * NullPointerException if setSession has not run.
   */
  public String getDataDisplayName(MTPluginData data) {
    return new StoredQuery(session.get().getStore(),
            data).getTitle();
  }

  protected void setSession(RepositorySession session) {
    this.session.set(session);
  }
  
}
