// Stand-in for the host application's extension API (se.pelrabex.extensions.documentservice).
package se.pelrabex.extensions.documentservice;

/** A service that keeps extension documents under a name. */
public interface DocumentService {

    String getServiceName();
}
