package ElveRen;

/** SKELETON (being written): the parsed model. */
public class Metadata {
}
