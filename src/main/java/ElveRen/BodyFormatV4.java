package ElveRen;

/** SKELETON (being written). */
public class BodyFormatV4 extends BodyFormat {
}
