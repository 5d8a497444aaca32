package mDNS;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListenerHandler implements ServiceListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(ListenerHandler.class);
    private final JmDNS jmdns;

    public ListenerHandler(JmDNS jmdns) {
        this.jmdns = jmdns;
    }

    @Override
    public void serviceAdded(ServiceEvent event) {
        // jmdns.list resolves each added service; a second resolve here raced it and could leave it without its TXT records
        LOGGER.debug("mDNS service added on {}: {}", jmdns.getName(), event.getName());
    }

    @Override
    public void serviceRemoved(ServiceEvent event) {
        LOGGER.debug("mDNS service removed: {}", event.getName());
    }

    @Override
    public void serviceResolved(ServiceEvent event) {
        LOGGER.debug("mDNS service resolved: {}", event.getInfo());
    }
}
