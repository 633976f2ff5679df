package adspace.exchange;

import java.util.List;

import q2.p_2;
import w2.a_2;

public final class AdListTypeToken extends a_2<List<p_2>> {
}
