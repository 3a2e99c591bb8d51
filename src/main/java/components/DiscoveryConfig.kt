package components

/** The service whose meta-data lists the component registrars. */
class DiscoveryConfig(val serviceClass: Class<*>)
