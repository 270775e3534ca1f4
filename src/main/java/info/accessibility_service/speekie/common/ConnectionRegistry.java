/*
 * A process-wide registry of connection state that the server service and other app code read and
 * update. It keeps the DNS-SD services seen so far and the one the user selected, the clients
 * connected to this device's server, and the running and muted flags. List getters hand out
 * copies, so a caller can loop over them while entries are added or removed. The single instance
 * is created on the first getInstance call and lives as long as the process.
 */
package info.accessibility_service.speekie.common;

import com.github.druk.rx2dnssd.BonjourService;

import info.accessibility_service.speekie.model.Client;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.util.ArrayList;
import java.util.List;

public class ConnectionRegistry {

    /**
     * Created lazily by getInstance; the constructor is private, so this is the only instance.
     */
    private static ConnectionRegistry instance;

    public static ConnectionRegistry getInstance() {
        if (instance == null) {
            instance = new ConnectionRegistry();
        }

        return instance;
    }

    /**
     * Ordered by when each service was last added; an equal service added again moves to the end.
     */
    private List<BonjourService> services = new ArrayList<>();
    private BonjourService selectedService;

    private List<Client> clients = new ArrayList<>();

    private boolean running = false;
    private boolean muted = false;

    private ConnectionRegistry() {
    }

    public List<BonjourService> getServices() {
        return new ArrayList<>(services);
    }

    /**
     * An equal service already present is removed first, so the list never holds duplicates and
     * the newer object replaces the old one.
     */
    public void addService(final BonjourService service) {
        if (services.contains(service)) {
            services.remove(service);
        }

        services.add(service);
    }

    public void removeService(final BonjourService service) {
        services.remove(service);
    }

    public BonjourService getSelectedService() {
        return selectedService;
    }

    public void setSelectedService(final BonjourService service) {
        this.selectedService = service;
    }

    // same name; addresses are compared only when both sides have one of the same family
    public boolean isSameService(final BonjourService service) {
        // A null selection means nothing matches; a null argument would throw here once a
        // selection exists.
        boolean sameName = selectedService != null && service.getServiceName().equals(selectedService.getServiceName());
        if (sameName) {
            Inet4Address addr4A = selectedService.getInet4Address();
            Inet4Address addr4B = service.getInet4Address();

            Inet6Address addr6A = selectedService.getInet6Address();
            Inet6Address addr6B = service.getInet6Address();

            if (addr4A != null && addr4B != null) {
                return addr4A.equals(addr4B);
            } else if (addr6A != null && addr6B != null) {
                return addr6A.equals(addr6B);
            }
        }

        return sameName;
    }

    /**
     * Null empties the list in place; otherwise the given list itself becomes the registry's list,
     * so later changes through either reference are shared.
     */
    public void setClients(final List<Client> clients) {
        if (clients == null) {
            this.clients.clear();
        } else {
            this.clients = clients;
        }
    }

    public List<Client> getClients() {
        return new ArrayList<>(clients);
    }

    /**
     * Like addService, an equal client is replaced and moved to the end rather than added twice.
     */
    public void addClient(final Client client) {
        if (clients.contains(client)) {
            clients.remove(client);
        }

        clients.add(client);
    }

    public void removeClient(final Client client) {
        clients.remove(client);
    }

    /**
     * Only the first client whose id matches is reset; an unknown id does nothing, and a null id
     * throws.
     */
    public void resetClientTimer(final String id) {
        for (Client c : clients) {
            if (id.equals(c.getId())) {
                c.resetTimer();

                break;
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(final boolean running) {
        this.running = running;
    }

    public boolean isMuted() {
        return muted;
    }

    /**
     * ServerManager compares this flag with its own muted state and calls this only when they
     * differ.
     */
    public void toggleMuted() {
        this.muted = !muted;
    }

    public void unmute() {
        this.muted = false;
    }
}
