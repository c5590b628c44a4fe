package ElveRen;

/** SKELETON (being written). */
public class BodyFormatV2 extends BodyFormat {
}
