package container;

/** Where the camera's container comes from. */
public class ContainerSource {
}
