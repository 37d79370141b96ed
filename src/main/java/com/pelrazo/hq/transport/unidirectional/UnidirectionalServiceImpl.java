/*
 * Exposes the poller service and an input-stream handler through a JBoss Remoting connector bound
 * to a servlet locator. Spring injects the poller service and connector, then calls start once
 * after construction. Startup failures are logged rather than thrown, so the bean still comes up
 * even if the connector never started.
 */
package com.pelrazo.hq.transport.unidirectional;

import jakarta.annotation.PostConstruct;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperic.hq.transport.unidirectional.PollerService;
import org.hyperic.hq.transport.util.InputStreamServiceServerInvocationHandler;
import org.jboss.remoting.transport.Connector;
import org.jboss.remoting.transporter.TransporterHandler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("unidirectionalService")
public class UnidirectionalServiceImpl
    implements UnidirectionalService
{

    private Connector connector;

    private PollerService pollerService;

    private final Log log = LogFactory.getLog(UnidirectionalServiceImpl.class);

    @Autowired
    public UnidirectionalServiceImpl (PollerService pollerService,
                                      Connector connector)
    {
        this.connector = connector;
        this.pollerService = pollerService;
    }

    /**
     * Start the unidirectional service on a servlet.
     */
    @Override
    @PostConstruct
    public void start ()
    {
        try
        {
            connector.setInvokerLocator( "servlet://localhost:8000/unidirectional" );
            // The locator is set before create, and handlers are added between create and start,
            // so they are in place before the connector begins serving.
            connector.create();
            // Add the handler for posted objects
            TransporterHandler pollerServiceHandler = new TransporterHandler( this.pollerService );
            // One handler instance is registered under both subsystem names, so calls using either
            // name reach the same poller service.
            connector.addInvocationHandler( "COM.HYPERIC.HQ.TRANSPORT.UNIDIRECTIONAL.POLLERSERVICE",
                                            pollerServiceHandler );
            connector.addInvocationHandler( "ORG.HYPERIC.HQ.TRANSPORT.UNIDIRECTIONAL.POLLERSERVICE",
                                            pollerServiceHandler );
            // Add the handler for transporting input streams
            connector.addInvocationHandler( "ORG.HYPERIC.HQ.TRANSPORT.UTIL.INPUTSTREAMSERVICE",
                                            new InputStreamServiceServerInvocationHandler() );
            connector.start();
        }
        catch (Exception x)
        {
            // Only the message is logged as an error; the stack trace appears only when debug
            // logging is enabled.
            log.error( "Error trying to start Unidirectional service:" + x.getMessage() );
            log.debug( "Unidirectional service exception stack trace:", x );
        }
        
    }

}
