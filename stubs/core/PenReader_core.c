/*
 * PenReader_core.c - a stand-in for the native recognition core (libPenReader_core.so).
 *
 * This is NOT the real recognition engine. It is a plain template recognizer written so
 * the application can be built, run and tested without the real core:
 *
 *  - pprsm.dt (in the data dir) is a plain text file listing the charsets (id, short name,
 *    letters) and, per letter, one or more template variants: strokes of points on a 60 x 60
 *    grid (see the comment at the top of that file).
 *  - A character is recognized by resampling its strokes to NPTS points, normalising them
 *    (centre of the bounding box to 0, divided by the larger side of the box, so thin strokes
 *    stay thin) and taking the template with the smallest mean point distance among the
 *    letters of the active charsets. Variants used "never" are skipped, "rarely" ones weighed
 *    down.
 *  - Word panes give one letter per stroke, left to right; the prompt is that string plus the
 *    nearest words (edit distance <= 2) of the main language's dictionary and user words.
 *  - <short>.wlb dictionaries are word lists, one word a line (UTF-8).
 *  - The user folder holds user_<short>.txt (user words, one a line, UTF-8) and usage.txt
 *    (variant usage: "usage <charset id> U+XXXX <u0> <u1> ...", 0 often, 1 rarely, 2 never).
 *
 * Each operation has one internal implementation (core_*), serialised by one mutex; the JNI
 * entry points of the Java classes at the end of this file are thin wrappers over them.
 * Build (from the repository root, all the C files of stubs/core):
 *   gcc -shared -fPIC -O2 -Wall -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *       -o target/libPenReader_core.so stubs/core/PenReader_core.c
 */

#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef uint16_t u16;

#define NPTS 32			/* points per resampled stroke */
#define DOT_PX 8.0f		/* input: a character within DOT_PX x DOT_PX is a dot */
#define DOT_GRID 2.0f		/* template: a variant within 2 x 2 grid units is a dot */
#define WORD_DOT_FRAC 0.15f	/* word: a stroke under 15% of the median stroke size is a dot */
#define STROKE_COUNT_PENALTY 0.15f
#define RARELY_FACTOR 1.25f
#define RARELY_ADD 0.02f
#define MAX_PROMPT_VARS 5
#define MAX_EDIT 2
#define WORD_MIN_LEN 2
#define WORD_MAX_LEN 32
#define MAX_DICT_WORD 64
#define MAX_ACTIVE 16
#define MAX_USAGE_VARS 32

enum { USAGE_OFTEN = 0, USAGE_RARELY = 1, USAGE_NEVER = 2 };

/* User word statuses, as PRUserDictionary shows them. */
enum {
	WORD_OK = 0, WORD_IN_DICT = 1, WORD_IN_USER = 2, WORD_BAD_SYMBOL = 3,
	WORD_BAD_LENGTH = 4, WORD_NOT_FOUND = 5
};

/* ------------------------------------------------------------------------------------------ */
/* memory and string helpers */

static void *xmalloc(size_t n)
{
	void *p = malloc(n ? n : 1);
	if (!p)
		abort();
	return p;
}

static void *xcalloc(size_t n, size_t sz)
{
	void *p = calloc(n ? n : 1, sz ? sz : 1);
	if (!p)
		abort();
	return p;
}

static void *xrealloc(void *p, size_t n)
{
	p = realloc(p, n ? n : 1);
	if (!p)
		abort();
	return p;
}

static char *xstrdup(const char *s)
{
	size_t n = strlen(s) + 1;
	char *d = xmalloc(n);
	memcpy(d, s, n);
	return d;
}

static u16 *u16dup(const u16 *s, int n)
{
	u16 *d = xmalloc(sizeof(u16) * (size_t)(n + 1));
	if (n > 0)
		memcpy(d, s, sizeof(u16) * (size_t)n);
	d[n] = 0;
	return d;
}

/* dir + name, with one '/' between them */
static char *path_join(const char *dir, const char *name)
{
	size_t a = strlen(dir), b = strlen(name);
	char *p = xmalloc(a + b + 2);
	memcpy(p, dir, a);
	if (a > 0 && dir[a - 1] != '/')
		p[a++] = '/';
	memcpy(p + a, name, b + 1);
	return p;
}

static int ends_with(const char *s, const char *suffix)
{
	size_t a = strlen(s), b = strlen(suffix);
	return a >= b && strcmp(s + a - b, suffix) == 0;
}

/* Simple case mapping for ASCII, Latin-1, Latin Extended-A and basic Cyrillic. */
static u16 lower16(u16 c)
{
	if (c >= 'A' && c <= 'Z')
		return (u16)(c + 32);
	if (c >= 0xC0 && c <= 0xDE && c != 0xD7)
		return (u16)(c + 32);
	if (c == 0x178)
		return 0xFF;
	if ((c >= 0x100 && c <= 0x137) || (c >= 0x14A && c <= 0x177))
		return (u16)(c | 1);
	if ((c >= 0x139 && c <= 0x148) || (c >= 0x179 && c <= 0x17E))
		return (c & 1) ? (u16)(c + 1) : c;
	if (c >= 0x410 && c <= 0x42F)
		return (u16)(c + 32);
	if (c >= 0x400 && c <= 0x40F)
		return (u16)(c + 80);
	return c;
}

static u16 upper16(u16 c)
{
	if (c >= 'a' && c <= 'z')
		return (u16)(c - 32);
	if (c >= 0xE0 && c <= 0xFE && c != 0xF7)
		return (u16)(c - 32);
	if (c == 0xFF)
		return 0x178;
	if ((c >= 0x100 && c <= 0x137) || (c >= 0x14A && c <= 0x177))
		return (u16)(c & 0xFFFE);
	if ((c >= 0x139 && c <= 0x148) || (c >= 0x179 && c <= 0x17E))
		return (c & 1) ? c : (u16)(c - 1);
	if (c >= 0x430 && c <= 0x44F)
		return (u16)(c - 32);
	if (c >= 0x450 && c <= 0x45F)
		return (u16)(c - 80);
	return c;
}

static int u16_eq_ci(const u16 *a, int na, const u16 *b, int nb)
{
	int i;
	if (na != nb)
		return 0;
	for (i = 0; i < na; i++)
		if (lower16(a[i]) != lower16(b[i]))
			return 0;
	return 1;
}

static int u16_prefix_ci(const u16 *w, int nw, const u16 *p, int np)
{
	int i;
	if (np > nw)
		return 0;
	for (i = 0; i < np; i++)
		if (lower16(w[i]) != lower16(p[i]))
			return 0;
	return 1;
}

/* Decodes UTF-8 (BMP only; other and invalid sequences are skipped) into out[max]. */
static int utf8_decode(const char *s, u16 *out, int max)
{
	const unsigned char *p = (const unsigned char *)s;
	int n = 0;
	while (*p && n < max) {
		unsigned c = *p;
		if (c < 0x80) {
			out[n++] = (u16)c;
			p++;
		} else if ((c & 0xE0) == 0xC0 && (p[1] & 0xC0) == 0x80) {
			out[n++] = (u16)(((c & 0x1F) << 6) | (p[1] & 0x3F));
			p += 2;
		} else if ((c & 0xF0) == 0xE0 && (p[1] & 0xC0) == 0x80 && (p[2] & 0xC0) == 0x80) {
			out[n++] = (u16)(((c & 0x0F) << 12) | ((p[1] & 0x3F) << 6) | (p[2] & 0x3F));
			p += 3;
		} else {
			p++;
			while ((*p & 0xC0) == 0x80)
				p++;
		}
	}
	return n;
}

static void utf8_put(FILE *f, const u16 *s, int n)
{
	int i;
	for (i = 0; i < n; i++) {
		unsigned c = s[i];
		if (c < 0x80) {
			putc((int)c, f);
		} else if (c < 0x800) {
			putc((int)(0xC0 | (c >> 6)), f);
			putc((int)(0x80 | (c & 0x3F)), f);
		} else {
			putc((int)(0xE0 | (c >> 12)), f);
			putc((int)(0x80 | ((c >> 6) & 0x3F)), f);
			putc((int)(0x80 | (c & 0x3F)), f);
		}
	}
}

/* One line without its end of line (CR, LF or CRLF), malloc'd; NULL at end of file. */
static char *read_line(FILE *f)
{
	size_t n = 0, cap = 128;
	char *s;
	int c = getc(f);
	if (c == EOF)
		return NULL;
	s = xmalloc(cap);
	while (c != EOF && c != '\n') {
		if (n + 1 >= cap) {
			cap *= 2;
			s = xrealloc(s, cap);
		}
		s[n++] = (char)c;
		c = getc(f);
	}
	while (n > 0 && (s[n - 1] == '\r' || s[n - 1] == ' ' || s[n - 1] == '\t'))
		n--;
	s[n] = 0;
	return s;
}

/* Splits a line in place on blanks. Returns the number of tokens (at most max). */
static int tokenize(char *s, char **tok, int max)
{
	int n = 0;
	while (*s && n < max) {
		while (*s == ' ' || *s == '\t')
			s++;
		if (!*s)
			break;
		tok[n++] = s;
		while (*s && *s != ' ' && *s != '\t')
			s++;
		if (*s)
			*s++ = 0;
	}
	return n;
}

static int parse_codepoint(const char *t, u16 *out)
{
	if ((t[0] == 'U' || t[0] == 'u') && t[1] == '+' && t[2]) {
		char *end;
		long v = strtol(t + 2, &end, 16);
		if (*end || v < 0 || v > 0xFFFF)
			return 0;
		*out = (u16)v;
		return 1;
	}
	return utf8_decode(t, out, 1) == 1;
}

/* Writes a file through a temporary one and a rename. */
static FILE *open_tmp(const char *path, char **tmp)
{
	size_t n = strlen(path);
	*tmp = xmalloc(n + 5);
	memcpy(*tmp, path, n);
	memcpy(*tmp + n, ".tmp", 5);
	return fopen(*tmp, "wb");
}

static int close_tmp(FILE *f, const char *path, char *tmp)
{
	int bad = ferror(f) != 0;
	if (fclose(f) != 0)
		bad = 1;
	if (!bad && rename(tmp, path) != 0)
		bad = 1;
	if (bad)
		remove(tmp);
	free(tmp);
	return bad ? -1 : 0;
}

/* Square root by Newton's method, so the library needs no libm. */
static float root(float v)
{
	float x, nx;
	int i;
	if (!(v > 0.0f))
		return 0.0f;
	x = v > 1.0f ? v : 1.0f;
	for (i = 0; i < 64; i++) {
		nx = 0.5f * (x + v / x);
		if (nx >= x)
			break;
		x = nx;
	}
	return x;
}

/* ------------------------------------------------------------------------------------------ */
/* word lists */

struct wlist {
	int n, cap;
	u16 **w;
	int *len;
};

static void wl_add(struct wlist *l, const u16 *w, int len)
{
	if (l->n == l->cap) {
		l->cap = l->cap ? l->cap * 2 : 16;
		l->w = xrealloc(l->w, sizeof(*l->w) * (size_t)l->cap);
		l->len = xrealloc(l->len, sizeof(*l->len) * (size_t)l->cap);
	}
	l->w[l->n] = u16dup(w, len);
	l->len[l->n] = len;
	l->n++;
}

static void wl_remove(struct wlist *l, int i)
{
	free(l->w[i]);
	memmove(l->w + i, l->w + i + 1, sizeof(*l->w) * (size_t)(l->n - i - 1));
	memmove(l->len + i, l->len + i + 1, sizeof(*l->len) * (size_t)(l->n - i - 1));
	l->n--;
}

static void wl_clear(struct wlist *l)
{
	int i;
	for (i = 0; i < l->n; i++)
		free(l->w[i]);
	free(l->w);
	free(l->len);
	memset(l, 0, sizeof(*l));
}

static int wl_find_ci(const struct wlist *l, const u16 *w, int len)
{
	int i;
	for (i = 0; i < l->n; i++)
		if (u16_eq_ci(l->w[i], l->len[i], w, len))
			return i;
	return -1;
}

/* Reads a word list: one word a line, UTF-8; blank lines are skipped. */
static int wl_load(struct wlist *l, const char *path)
{
	FILE *f = fopen(path, "rb");
	char *line;
	u16 buf[MAX_DICT_WORD];
	int first = 1;
	if (!f)
		return -1;
	while ((line = read_line(f)) != NULL) {
		char *s = line;
		int n;
		if (first && (unsigned char)s[0] == 0xEF && (unsigned char)s[1] == 0xBB &&
		    (unsigned char)s[2] == 0xBF)
			s += 3;
		first = 0;
		while (*s == ' ' || *s == '\t')
			s++;
		n = utf8_decode(s, buf, MAX_DICT_WORD);
		if (n > 0)
			wl_add(l, buf, n);
		free(line);
	}
	fclose(f);
	return 0;
}

static int wl_save(const struct wlist *l, const char *path)
{
	char *tmp;
	FILE *f = open_tmp(path, &tmp);
	int i;
	if (!f) {
		free(tmp);
		return -1;
	}
	for (i = 0; i < l->n; i++) {
		utf8_put(f, l->w[i], l->len[i]);
		putc('\n', f);
	}
	return close_tmp(f, path, tmp);
}

/* ------------------------------------------------------------------------------------------ */
/* geometry */

struct pt {
	float x, y;
};

struct stroke {
	int n;
	struct pt *p;
	int64_t t0, t1;
};

/* The features of a character (a template variant or written strokes): each stroke and the
 * strokes joined into one line, resampled to NPTS points after normalisation. */
struct feat {
	int ns;
	float *per;		/* ns * NPTS * 2 */
	float cat[NPTS * 2];
};

static void stroke_free(struct stroke *s)
{
	free(s->p);
	s->p = NULL;
	s->n = 0;
}

static void bbox_of(const struct stroke *const *s, int ns, float box[4])
{
	int i, j, any = 0;
	box[0] = box[1] = box[2] = box[3] = 0.0f;
	for (i = 0; i < ns; i++)
		for (j = 0; j < s[i]->n; j++) {
			struct pt p = s[i]->p[j];
			if (!any) {
				box[0] = box[2] = p.x;
				box[1] = box[3] = p.y;
				any = 1;
			}
			if (p.x < box[0])
				box[0] = p.x;
			if (p.y < box[1])
				box[1] = p.y;
			if (p.x > box[2])
				box[2] = p.x;
			if (p.y > box[3])
				box[3] = p.y;
		}
}

static float box_extent(const float box[4])
{
	float w = box[2] - box[0], h = box[3] - box[1];
	return w > h ? w : h;
}

/* Resamples a polyline to NPTS points equally spaced along it. */
static void resample(const struct pt *p, int n, float *out)
{
	float total = 0.0f, acc = 0.0f, step;
	int i, k = 1;
	if (n <= 0) {
		memset(out, 0, sizeof(float) * NPTS * 2);
		return;
	}
	for (i = 1; i < n; i++) {
		float dx = p[i].x - p[i - 1].x, dy = p[i].y - p[i - 1].y;
		total += root(dx * dx + dy * dy);
	}
	out[0] = p[0].x;
	out[1] = p[0].y;
	if (total <= 1e-9f) {
		for (k = 1; k < NPTS; k++) {
			out[2 * k] = p[0].x;
			out[2 * k + 1] = p[0].y;
		}
		return;
	}
	step = total / (NPTS - 1);
	for (i = 1; i < n && k < NPTS - 1; i++) {
		float dx = p[i].x - p[i - 1].x, dy = p[i].y - p[i - 1].y;
		float d = root(dx * dx + dy * dy);
		if (d <= 0.0f)
			continue;
		while (k < NPTS - 1 && acc + d >= k * step) {
			float t = (k * step - acc) / d;
			out[2 * k] = p[i - 1].x + t * dx;
			out[2 * k + 1] = p[i - 1].y + t * dy;
			k++;
		}
		acc += d;
	}
	for (; k < NPTS; k++) {
		out[2 * k] = p[n - 1].x;
		out[2 * k + 1] = p[n - 1].y;
	}
}

/* Builds the features of strokes s[0..ns-1]; a character whose box is within dot_thr is a
 * dot (all its points go to the centre). */
static void feat_make(const struct stroke *const *s, int ns, float dot_thr, struct feat *f)
{
	float box[4], cx, cy, ext, scale;
	int i, j, total = 0, k = 0;
	struct pt *all, *tmp;
	bbox_of(s, ns, box);
	ext = box_extent(box);
	cx = (box[0] + box[2]) * 0.5f;
	cy = (box[1] + box[3]) * 0.5f;
	scale = ext <= dot_thr ? 0.0f : 1.0f / ext;
	f->ns = ns;
	f->per = xmalloc(sizeof(float) * NPTS * 2 * (size_t)(ns ? ns : 1));
	for (i = 0; i < ns; i++)
		total += s[i]->n;
	all = xmalloc(sizeof(struct pt) * (size_t)(total ? total : 1));
	for (i = 0; i < ns; i++) {
		tmp = all + k;
		for (j = 0; j < s[i]->n; j++) {
			all[k].x = (s[i]->p[j].x - cx) * scale;
			all[k].y = (s[i]->p[j].y - cy) * scale;
			k++;
		}
		resample(tmp, s[i]->n, f->per + (size_t)i * NPTS * 2);
	}
	resample(all, total, f->cat);
	free(all);
}

static void feat_free(struct feat *f)
{
	free(f->per);
	f->per = NULL;
}

static float pts_dist(const float *a, const float *b)
{
	float sum = 0.0f;
	int i;
	for (i = 0; i < NPTS; i++) {
		float dx = a[2 * i] - b[2 * i], dy = a[2 * i + 1] - b[2 * i + 1];
		sum += root(dx * dx + dy * dy);
	}
	return sum / NPTS;
}

/* Mean point distance; stroke by stroke when the stroke counts agree, otherwise on the
 * joined strokes plus a penalty per missing or extra stroke. */
static float feat_dist(const struct feat *a, const struct feat *b)
{
	int i;
	if (a->ns == b->ns && a->ns > 0) {
		float sum = 0.0f;
		for (i = 0; i < a->ns; i++)
			sum += pts_dist(a->per + (size_t)i * NPTS * 2, b->per + (size_t)i * NPTS * 2);
		return sum / a->ns;
	}
	return pts_dist(a->cat, b->cat) +
	       STROKE_COUNT_PENALTY * (float)(a->ns > b->ns ? a->ns - b->ns : b->ns - a->ns);
}

/* ------------------------------------------------------------------------------------------ */
/* state */

struct variant {
	int ns;
	struct stroke *s;	/* grid units */
	struct feat f;
};

struct tmpl {
	u16 letter;
	int nv;
	struct variant *v;
};

struct charset {
	int id;
	char name[32];
	int n;
	u16 *l;
};

struct langwords {
	int lang;
	struct wlist w;
};

struct usage {
	int lang;
	u16 letter;
	int n;
	unsigned char u[MAX_USAGE_VARS];
};

struct mg_result {
	int kill_all_strokes, kill_first_n_strokes, parser_status;
};

static struct {
	char *data_dir, *user_dir;
	int grid;
	int ncs;
	struct charset *cs;
	int nalias;
	int (*alias)[2];
	int ndefault;
	int defaults[MAX_ACTIVE];
	int ntm;
	struct tmpl *tm;
	int ndict;
	struct langwords *dict;
	int nuser;
	struct langwords *user;
	int nusage;
	struct usage *usage;
	int nactive, active_set;
	int active[MAX_ACTIVE];
	int max_time, shift;
	int npane, pane_cap, pane_content;
	struct stroke *pane;
	int prompt_n;
	struct wlist prompt;
	int prompt_box[4];
} G = { .grid = 60 };

static pthread_mutex_t G_lock = PTHREAD_MUTEX_INITIALIZER;

#define LOCK() pthread_mutex_lock(&G_lock)
#define UNLOCK() pthread_mutex_unlock(&G_lock)

static int resolve_lang(int id)
{
	int i;
	for (i = 0; i < G.nalias; i++)
		if (G.alias[i][0] == id)
			return G.alias[i][1];
	return id;
}

static struct charset *find_cs(int id)
{
	int i;
	id = resolve_lang(id);
	for (i = 0; i < G.ncs; i++)
		if (G.cs[i].id == id)
			return &G.cs[i];
	return NULL;
}

static struct tmpl *find_tmpl(u16 letter)
{
	int i;
	for (i = 0; i < G.ntm; i++)
		if (G.tm[i].letter == letter)
			return &G.tm[i];
	return NULL;
}

static int cs_has(const struct charset *cs, u16 c)
{
	int i;
	for (i = 0; i < cs->n; i++)
		if (cs->l[i] == c)
			return 1;
	return 0;
}

static struct langwords *find_lw(struct langwords *a, int n, int lang)
{
	int i;
	lang = resolve_lang(lang);
	for (i = 0; i < n; i++)
		if (a[i].lang == lang)
			return &a[i];
	return NULL;
}

static struct langwords *user_words(int lang, int create)
{
	struct langwords *lw = find_lw(G.user, G.nuser, lang);
	if (!lw && create) {
		G.user = xrealloc(G.user, sizeof(*G.user) * (size_t)(G.nuser + 1));
		lw = &G.user[G.nuser++];
		memset(lw, 0, sizeof(*lw));
		lw->lang = resolve_lang(lang);
	}
	return lw;
}

static int main_lang(void)
{
	if (G.active_set && G.nactive > 0)
		return G.active[0];
	if (G.ndefault > 0)
		return G.defaults[0];
	return 5;
}

static int usage_of(int lang, u16 letter, int vi)
{
	int i;
	lang = resolve_lang(lang);
	for (i = 0; i < G.nusage; i++)
		if (G.usage[i].lang == lang && G.usage[i].letter == letter)
			return vi < G.usage[i].n ? G.usage[i].u[vi] : USAGE_OFTEN;
	return USAGE_OFTEN;
}

/* ------------------------------------------------------------------------------------------ */
/* loading */

static void free_data(void)
{
	int i, j;
	for (i = 0; i < G.ncs; i++)
		free(G.cs[i].l);
	free(G.cs);
	G.cs = NULL;
	G.ncs = 0;
	free(G.alias);
	G.alias = NULL;
	G.nalias = 0;
	G.ndefault = 0;
	for (i = 0; i < G.ntm; i++) {
		for (j = 0; j < G.tm[i].nv; j++) {
			struct variant *v = &G.tm[i].v[j];
			int k;
			for (k = 0; k < v->ns; k++)
				stroke_free(&v->s[k]);
			free(v->s);
			feat_free(&v->f);
		}
		free(G.tm[i].v);
	}
	free(G.tm);
	G.tm = NULL;
	G.ntm = 0;
}

static void free_langwords(struct langwords **a, int *n)
{
	int i;
	for (i = 0; i < *n; i++)
		wl_clear(&(*a)[i].w);
	free(*a);
	*a = NULL;
	*n = 0;
}

static void dt_charset(char **tok, int nt)
{
	struct charset *cs;
	int i;
	if (nt < 3)
		return;
	G.cs = xrealloc(G.cs, sizeof(*G.cs) * (size_t)(G.ncs + 1));
	cs = &G.cs[G.ncs++];
	memset(cs, 0, sizeof(*cs));
	cs->id = atoi(tok[1]);
	snprintf(cs->name, sizeof(cs->name), "%s", tok[2]);
	for (i = 3; i < nt; i++) {
		u16 buf[256], c;
		int n, k;
		if ((tok[i][0] == 'U' || tok[i][0] == 'u') && tok[i][1] == '+' &&
		    parse_codepoint(tok[i], &c)) {
			buf[0] = c;
			n = 1;
		} else {
			n = utf8_decode(tok[i], buf, 256);
		}
		for (k = 0; k < n; k++)
			if (!cs_has(cs, buf[k])) {
				cs->l = xrealloc(cs->l, sizeof(u16) * (size_t)(cs->n + 1));
				cs->l[cs->n++] = buf[k];
			}
	}
}

static void dt_variant(char **tok, int nt)
{
	struct tmpl *t;
	struct variant v;
	const struct stroke **sp;
	u16 letter;
	int i;
	if (nt < 3 || !parse_codepoint(tok[1], &letter))
		return;
	memset(&v, 0, sizeof(v));
	for (i = 2; i < nt; i++) {
		float x, y;
		char *end;
		struct stroke *s;
		if (strcmp(tok[i], "/") == 0 || v.ns == 0) {
			v.s = xrealloc(v.s, sizeof(*v.s) * (size_t)(v.ns + 1));
			memset(&v.s[v.ns], 0, sizeof(*v.s));
			v.ns++;
			if (strcmp(tok[i], "/") == 0)
				continue;
		}
		x = strtof(tok[i], &end);
		if (*end != ',')
			continue;
		y = strtof(end + 1, &end);
		if (*end)
			continue;
		s = &v.s[v.ns - 1];
		s->p = xrealloc(s->p, sizeof(*s->p) * (size_t)(s->n + 1));
		s->p[s->n].x = x;
		s->p[s->n].y = y;
		s->n++;
	}
	/* drop empty strokes */
	for (i = 0; i < v.ns;)
		if (v.s[i].n == 0) {
			stroke_free(&v.s[i]);
			memmove(v.s + i, v.s + i + 1, sizeof(*v.s) * (size_t)(v.ns - i - 1));
			v.ns--;
		} else {
			i++;
		}
	if (v.ns == 0) {
		free(v.s);
		return;
	}
	sp = xmalloc(sizeof(*sp) * (size_t)v.ns);
	for (i = 0; i < v.ns; i++)
		sp[i] = &v.s[i];
	feat_make(sp, v.ns, DOT_GRID, &v.f);
	free(sp);
	t = find_tmpl(letter);
	if (!t) {
		G.tm = xrealloc(G.tm, sizeof(*G.tm) * (size_t)(G.ntm + 1));
		t = &G.tm[G.ntm++];
		memset(t, 0, sizeof(*t));
		t->letter = letter;
	}
	t->v = xrealloc(t->v, sizeof(*t->v) * (size_t)(t->nv + 1));
	t->v[t->nv++] = v;
}

/* Reads pprsm.dt. */
static int load_dt(const char *path)
{
	FILE *f = fopen(path, "rb");
	char *line, *tok[512];
	if (!f)
		return -1;
	free_data();
	G.grid = 60;
	while ((line = read_line(f)) != NULL) {
		int nt = tokenize(line, tok, 512), i;
		if (nt == 0 || tok[0][0] == '#') {
			free(line);
			continue;
		}
		if (strcmp(tok[0], "grid") == 0 && nt >= 2 && atoi(tok[1]) > 0) {
			G.grid = atoi(tok[1]);
		} else if (strcmp(tok[0], "charset") == 0) {
			dt_charset(tok, nt);
		} else if (strcmp(tok[0], "alias") == 0 && nt >= 3) {
			G.alias = xrealloc(G.alias, sizeof(*G.alias) * (size_t)(G.nalias + 1));
			G.alias[G.nalias][0] = atoi(tok[1]);
			G.alias[G.nalias][1] = atoi(tok[2]);
			G.nalias++;
		} else if (strcmp(tok[0], "default") == 0) {
			G.ndefault = 0;
			for (i = 1; i < nt && G.ndefault < MAX_ACTIVE; i++)
				G.defaults[G.ndefault++] = atoi(tok[i]);
		} else if (strcmp(tok[0], "variant") == 0) {
			dt_variant(tok, nt);
		}
		free(line);
	}
	fclose(f);
	return 0;
}

/* The file of a dictionary: the given folder (or file) + <short>.wlb. */
static char *dict_file(const char *path, const char *name)
{
	char file[64];
	if (ends_with(path, ".wlb"))
		return xstrdup(path);
	snprintf(file, sizeof(file), "%s.wlb", name);
	return path_join(path, file);
}

static void load_dicts(int n, const char *const *paths, const int *ids)
{
	int i;
	free_langwords(&G.dict, &G.ndict);
	for (i = 0; i < n; i++) {
		struct charset *cs = find_cs(ids[i]);
		struct langwords lw;
		char *file;
		if (!paths[i] || !cs || find_lw(G.dict, G.ndict, ids[i]))
			continue;
		memset(&lw, 0, sizeof(lw));
		lw.lang = cs->id;
		file = dict_file(paths[i], cs->name);
		if (wl_load(&lw.w, file) == 0) {
			G.dict = xrealloc(G.dict, sizeof(*G.dict) * (size_t)(G.ndict + 1));
			G.dict[G.ndict++] = lw;
		} else {
			wl_clear(&lw.w);
		}
		free(file);
	}
}

static char *user_file(int lang)
{
	struct charset *cs = find_cs(lang);
	char name[64];
	if (!G.user_dir || !cs)
		return NULL;
	snprintf(name, sizeof(name), "user_%s.txt", cs->name);
	return path_join(G.user_dir, name);
}

static void load_user_words(void)
{
	int i;
	free_langwords(&G.user, &G.nuser);
	for (i = 0; i < G.ncs; i++) {
		char *file = user_file(G.cs[i].id);
		struct langwords *lw;
		if (!file)
			continue;
		lw = user_words(G.cs[i].id, 1);
		wl_load(&lw->w, file);
		free(file);
	}
}

static int save_user_lang(int lang)
{
	struct langwords *lw = user_words(lang, 0);
	char *file = user_file(lang);
	int rc;
	if (!file)
		return -1;
	if (lw && lw->w.n > 0) {
		rc = wl_save(&lw->w, file);
	} else {
		remove(file);	/* no user words: no file */
		rc = 0;
	}
	free(file);
	return rc;
}

static void load_usage(void)
{
	char *path, *line, *tok[MAX_USAGE_VARS + 4];
	FILE *f;
	free(G.usage);
	G.usage = NULL;
	G.nusage = 0;
	if (!G.user_dir)
		return;
	path = path_join(G.user_dir, "usage.txt");
	f = fopen(path, "rb");
	free(path);
	if (!f)
		return;
	while ((line = read_line(f)) != NULL) {
		int nt = tokenize(line, tok, MAX_USAGE_VARS + 3), i;
		struct usage u;
		memset(&u, 0, sizeof(u));
		if (nt >= 4 && strcmp(tok[0], "usage") == 0 && parse_codepoint(tok[2], &u.letter)) {
			u.lang = resolve_lang(atoi(tok[1]));
			for (i = 3; i < nt && u.n < MAX_USAGE_VARS; i++) {
				int v = atoi(tok[i]);
				u.u[u.n++] = (unsigned char)(v < 0 ? 0 : v > 2 ? 2 : v);
			}
			G.usage = xrealloc(G.usage, sizeof(*G.usage) * (size_t)(G.nusage + 1));
			G.usage[G.nusage++] = u;
		}
		free(line);
	}
	fclose(f);
}

static int save_usage(void)
{
	char *path, *tmp;
	FILE *f;
	int i, j;
	if (!G.user_dir)
		return -1;
	path = path_join(G.user_dir, "usage.txt");
	f = open_tmp(path, &tmp);
	if (!f) {
		free(tmp);
		free(path);
		return -1;
	}
	fprintf(f, "# usage <charset id> <letter> <usage of variant 0> ... (0 often, 1 rarely, 2 never)\n");
	for (i = 0; i < G.nusage; i++) {
		int any = 0;
		for (j = 0; j < G.usage[i].n; j++)
			any |= G.usage[i].u[j];
		if (!any)
			continue;
		fprintf(f, "usage %d U+%04X", G.usage[i].lang, (unsigned)G.usage[i].letter);
		for (j = 0; j < G.usage[i].n; j++)
			fprintf(f, " %d", G.usage[i].u[j]);
		putc('\n', f);
	}
	i = close_tmp(f, path, tmp);
	free(path);
	return i;
}

/* Loads everything: pprsm.dt from the data dir, the dictionaries, the user words and the
 * variant usage from the user dir. Returns 0, or -1 when pprsm.dt could not be read. */
static int load_all(int n, const char *const *paths, const int *ids)
{
	int rc = 0;
	if (G.data_dir) {
		char *dt = path_join(G.data_dir, "pprsm.dt");
		rc = load_dt(dt);
		free(dt);
	}
	load_dicts(n, paths, ids);
	load_user_words();
	load_usage();
	return rc;
}

/* ------------------------------------------------------------------------------------------ */
/* core operations */

static int core_init(const char *data_dir, const char *user_dir, int n, const char *const *paths,
	      const int *ids)
{
	int rc;
	LOCK();
	if (data_dir) {
		free(G.data_dir);
		G.data_dir = xstrdup(data_dir);
	}
	if (user_dir) {
		free(G.user_dir);
		G.user_dir = xstrdup(user_dir);
	}
	rc = load_all(n, paths, ids);
	if (!G.data_dir)
		rc = -1;
	UNLOCK();
	return rc;
}

static int core_reload_dictionaries(int n, const char *const *paths, const int *ids)
{
	int rc;
	LOCK();
	rc = load_all(n, paths, ids);
	UNLOCK();
	return rc;
}

/* The licence check. No key exists: every serial is refused. */
static int core_set_lockall(const u16 *serial, int len)
{
	(void)serial;
	(void)len;
	return 1;
}

static int core_set_active_charsets(const int *ids, int n, int max_time)
{
	int i, j, rc = 0;
	LOCK();
	G.nactive = 0;
	G.max_time = max_time;
	if (n <= 0) {
		for (i = 0; i < G.ndefault && G.nactive < MAX_ACTIVE; i++)
			G.active[G.nactive++] = G.defaults[i];
	}
	for (i = 0; i < n && G.nactive < MAX_ACTIVE; i++) {
		int id = ids[i], dup = 0;
		for (j = 0; j < G.nactive; j++)
			dup |= G.active[j] == id;
		if (dup)
			continue;
		if (!find_cs(id))
			rc = i == 0 ? 1 : rc;
		G.active[G.nactive++] = id;
	}
	G.active_set = 1;
	UNLOCK();
	return rc;
}

static int core_get_shift(void)
{
	int s;
	LOCK();
	s = G.shift;
	UNLOCK();
	return s;
}

static int core_set_shift(int s)
{
	LOCK();
	G.shift = s;
	UNLOCK();
	return 0;
}

static int core_main_lang(void)
{
	int m;
	LOCK();
	m = main_lang();
	UNLOCK();
	return m;
}

/* Whether lang names a charset (directly or by alias). */
static int core_known_lang(int lang)
{
	int k;
	LOCK();
	k = find_cs(lang) != NULL;
	UNLOCK();
	return k;
}

static void pane_clear(void)
{
	int i;
	for (i = 0; i < G.npane; i++)
		stroke_free(&G.pane[i]);
	G.npane = 0;
}

static int core_clear_pane(void)
{
	LOCK();
	pane_clear();
	UNLOCK();
	return 0;
}

/* A stroke in the Java layout: x0,y0,x1,y1,...,start time,end time. */
static int parse_stroke(const int64_t *a, int len, struct stroke *s)
{
	int n = len >= 4 ? (len - 2) / 2 : 0, i;
	memset(s, 0, sizeof(*s));
	if (n <= 0)
		return -1;
	s->n = n;
	s->p = xmalloc(sizeof(*s->p) * (size_t)n);
	for (i = 0; i < n; i++) {
		s->p[i].x = (float)a[2 * i];
		s->p[i].y = (float)a[2 * i + 1];
	}
	s->t0 = a[2 * n];
	s->t1 = a[2 * n + 1];
	return 0;
}

static void pane_push(struct stroke *s)
{
	if (G.npane == G.pane_cap) {
		G.pane_cap = G.pane_cap ? G.pane_cap * 2 : 16;
		G.pane = xrealloc(G.pane, sizeof(*G.pane) * (size_t)G.pane_cap);
	}
	G.pane[G.npane++] = *s;
}

/* Adds strokes to the pane; returns how many were added. */
static int core_add_strokes(int n, const int64_t *const *strokes, const int *lens, int pane_content)
{
	int i, added = 0;
	LOCK();
	G.pane_content = pane_content;
	for (i = 0; i < n; i++) {
		struct stroke s;
		if (strokes[i] && parse_stroke(strokes[i], lens[i], &s) == 0) {
			pane_push(&s);
			added++;
		}
	}
	UNLOCK();
	return added;
}

/* Pane dump format, one stroke a line:
 *   stroke <start time> <end time> <point count> x0 y0 x1 y1 ...
 * Other lines (comments starting with '#') are ignored when reading. */
static int dump_write(const char *path, const struct stroke *s, int n)
{
	char *tmp;
	FILE *f = open_tmp(path, &tmp);
	int i, j;
	if (!f) {
		free(tmp);
		return -1;
	}
	fprintf(f, "# pane dump: stroke <start time> <end time> <point count> x0 y0 x1 y1 ...\n");
	for (i = 0; i < n; i++) {
		fprintf(f, "stroke %lld %lld %d", (long long)s[i].t0, (long long)s[i].t1, s[i].n);
		for (j = 0; j < s[i].n; j++)
			fprintf(f, " %.0f %.0f", (double)s[i].p[j].x, (double)s[i].p[j].y);
		putc('\n', f);
	}
	if (close_tmp(f, path, tmp) != 0)
		return -1;
	return n;
}

/* Writes the given strokes (or, when n < 0, the pane) to path; returns the stroke count. */
static int core_dump_pane(int n, const int64_t *const *strokes, const int *lens, const char *path)
{
	int rc, i, k = 0;
	if (!path)
		return -1;
	if (n >= 0) {
		struct stroke *s = xcalloc((size_t)(n ? n : 1), sizeof(*s));
		for (i = 0; i < n; i++)
			if (strokes[i] && parse_stroke(strokes[i], lens[i], &s[k]) == 0)
				k++;
		rc = dump_write(path, s, k);
		for (i = 0; i < k; i++)
			stroke_free(&s[i]);
		free(s);
		return rc;
	}
	LOCK();
	rc = dump_write(path, G.pane, G.npane);
	UNLOCK();
	return rc;
}

/* Reads a pane dump into the pane; returns the number of strokes added, -1 if unreadable. */
static int core_add_strokes_from_file(const char *path)
{
	FILE *f = path ? fopen(path, "rb") : NULL;
	char *line;
	int added = 0;
	if (!f)
		return -1;
	LOCK();
	while ((line = read_line(f)) != NULL) {
		char *p = line, *end;
		struct stroke s;
		long long t0, t1;
		long n, i;
		memset(&s, 0, sizeof(s));
		if (strncmp(p, "stroke", 6) != 0 || (p[6] != ' ' && p[6] != '\t')) {
			free(line);
			continue;
		}
		p += 6;
		t0 = strtoll(p, &end, 10);
		p = end;
		t1 = strtoll(p, &end, 10);
		p = end;
		n = strtol(p, &end, 10);
		p = end;
		if (n > 0 && n < 1000000) {
			s.p = xmalloc(sizeof(*s.p) * (size_t)n);
			for (i = 0; i < n; i++) {
				float x = strtof(p, &end), y;
				if (end == p)
					break;
				p = end;
				y = strtof(p, &end);
				if (end == p)
					break;
				p = end;
				s.p[i].x = x;
				s.p[i].y = y;
			}
			s.n = (int)i;
			s.t0 = t0;
			s.t1 = t1;
		}
		if (s.n > 0) {
			pane_push(&s);
			added++;
		} else {
			stroke_free(&s);
		}
		free(line);
	}
	UNLOCK();
	fclose(f);
	return added;
}

/* The letters the recognizer may answer: those of the active charsets that have templates,
 * each with the charset it comes from (for the usage). */
struct cand {
	u16 letter;
	int lang;
	const struct tmpl *t;
};

static int candidates(struct cand **out)
{
	int ids[MAX_ACTIVE], nids = 0, i, j, n = 0;
	struct cand *c = NULL;
	if (G.active_set) {
		for (i = 0; i < G.nactive; i++)
			ids[nids++] = G.active[i];
	} else {
		for (i = 0; i < G.ndefault; i++)
			ids[nids++] = G.defaults[i];
	}
	for (i = 0; i < nids; i++) {
		struct charset *cs = find_cs(ids[i]);
		if (!cs)
			continue;
		for (j = 0; j < cs->n; j++) {
			const struct tmpl *t = find_tmpl(cs->l[j]);
			if (!t)
				continue;
			c = xrealloc(c, sizeof(*c) * (size_t)(n + 1));
			c[n].letter = cs->l[j];
			c[n].lang = cs->id;
			c[n].t = t;
			n++;
		}
	}
	*out = c;
	return n;
}

/* Distance from the character to each candidate (min over its usable variants); returns the
 * index of the best candidate, -1 if none is usable. */
static int match(const struct feat *f, const struct cand *c, int nc, float *dist)
{
	int i, j, best = -1;
	for (i = 0; i < nc; i++) {
		float d = 1e30f;
		for (j = 0; j < c[i].t->nv; j++) {
			int u = usage_of(c[i].lang, c[i].letter, j);
			float dv;
			if (u == USAGE_NEVER)
				continue;
			dv = feat_dist(f, &c[i].t->v[j].f);
			if (u == USAGE_RARELY)
				dv = dv * RARELY_FACTOR + RARELY_ADD;
			if (dv < d)
				d = dv;
		}
		dist[i] = d;
		if (d < 1e29f && (best < 0 || d < dist[best]))
			best = i;
	}
	return best;
}

/* Edit distance of the lower-cased words (insertions, deletions, substitutions and swaps of
 * two neighbouring letters count 1), or max + 1 when above max. */
static int edit_distance(const u16 *a, int na, const u16 *b, int nb, int max)
{
	int d[3][WORD_MAX_LEN * 2 + 2], i, j;
	int *pp, *prev, *row;
	if (na > WORD_MAX_LEN * 2 || nb > WORD_MAX_LEN * 2)
		return max + 1;
	if ((na > nb ? na - nb : nb - na) > max)
		return max + 1;
	pp = d[0];
	prev = d[1];
	row = d[2];
	for (j = 0; j <= nb; j++)
		prev[j] = j;
	for (i = 1; i <= na; i++) {
		int lo, *t;
		row[0] = i;
		lo = row[0];
		for (j = 1; j <= nb; j++) {
			int cost = lower16(a[i - 1]) != lower16(b[j - 1]);
			int v = prev[j - 1] + cost;
			if (prev[j] + 1 < v)
				v = prev[j] + 1;
			if (row[j - 1] + 1 < v)
				v = row[j - 1] + 1;
			if (i > 1 && j > 1 && lower16(a[i - 1]) == lower16(b[j - 2]) &&
			    lower16(a[i - 2]) == lower16(b[j - 1]) && pp[j - 2] + 1 < v)
				v = pp[j - 2] + 1;
			row[j] = v;
			if (v < lo)
				lo = v;
		}
		if (lo > max)
			return max + 1;
		t = pp;
		pp = prev;
		prev = row;
		row = t;
	}
	return prev[nb] > max ? max + 1 : prev[nb];
}

struct near {
	int d, order;
	float geo;
	const u16 *w;
	int len;
};

static int near_cmp(const void *pa, const void *pb)
{
	const struct near *a = pa, *b = pb;
	if (a->d != b->d)
		return a->d - b->d;
	if (a->geo != b->geo)
		return a->geo < b->geo ? -1 : 1;
	return a->order - b->order;
}

/* How much worse than the written letters a same-length word fits the strokes. */
static float word_geo(const u16 *w, int len, int npos, const struct cand *c, int nc,
		      const float *dist, const int *best)
{
	float g = 0.0f;
	int i, j;
	if (len != npos)
		return 1e3f;
	for (i = 0; i < npos; i++) {
		float d = 1.0f;
		for (j = 0; j < nc; j++)
			if (lower16(c[j].letter) == lower16(w[i]) && dist[i * nc + j] < 1e29f) {
				float e = dist[i * nc + j] - dist[i * nc + best[i]];
				if (e < d)
					d = e;
			}
		g += d;
	}
	return g;
}

/* Sets the prompt: the written string, then up to MAX_PROMPT_VARS - 1 nearest words. */
static void make_prompt(const u16 *raw, int nraw, int use_dict, const struct cand *c, int nc,
			const float *dist, const int *best)
{
	struct near *nr = NULL;
	int nn = 0, i, k, pass;
	wl_clear(&G.prompt);
	wl_add(&G.prompt, raw, nraw);
	G.prompt_n = 1;
	if (!use_dict)
		return;
	for (pass = 0; pass < 2; pass++) {
		struct langwords *lw = pass == 0 ? find_lw(G.dict, G.ndict, main_lang())
						 : find_lw(G.user, G.nuser, main_lang());
		if (!lw)
			continue;
		for (i = 0; i < lw->w.n; i++) {
			int d = edit_distance(raw, nraw, lw->w.w[i], lw->w.len[i], MAX_EDIT);
			if (d > MAX_EDIT || u16_eq_ci(raw, nraw, lw->w.w[i], lw->w.len[i]))
				continue;
			nr = xrealloc(nr, sizeof(*nr) * (size_t)(nn + 1));
			nr[nn].d = d;
			nr[nn].order = pass * 1000000 + i;
			nr[nn].w = lw->w.w[i];
			nr[nn].len = lw->w.len[i];
			nr[nn].geo = word_geo(nr[nn].w, nr[nn].len, nraw, c, nc, dist, best);
			nn++;
		}
	}
	qsort(nr, (size_t)nn, sizeof(*nr), near_cmp);
	for (k = 0; k < nn && G.prompt.n < MAX_PROMPT_VARS; k++)
		if (wl_find_ci(&G.prompt, nr[k].w, nr[k].len) < 0)
			wl_add(&G.prompt, nr[k].w, nr[k].len);
	free(nr);
}

static void put_out(u16 *out, int out_len, const u16 *s, int n)
{
	int i;
	if (out_len <= 0)
		return;
	for (i = 0; i < n && i < out_len - 1; i++)
		out[i] = s[i];
	out[i] = 0;
}

/* A word pane stroke with what it belongs to. */
struct wstroke {
	int idx;		/* pane index */
	float box[4];
	int dot, owner;		/* owner: the stroke whose i/j dot this is, or -1 */
};

static int wstroke_cmp(const void *pa, const void *pb)
{
	const struct wstroke *a = pa, *b = pb;
	if (a->box[0] != b->box[0])
		return a->box[0] < b->box[0] ? -1 : 1;
	return a->idx - b->idx;
}

static int float_cmp(const void *pa, const void *pb)
{
	float a = *(const float *)pa, b = *(const float *)pb;
	return a < b ? -1 : a > b;
}

/* Word mode: one letter per stroke, left to right (by the left edge of the stroke's box). A
 * small dot above a stroke (an i or j dot) joins that stroke's letter. */
static int recognize_word(int use_dict, int use_prompt, u16 *out, int out_len,
			  const struct cand *c, int nc)
{
	struct wstroke *ws = xcalloc((size_t)G.npane, sizeof(*ws));
	float *ext = xmalloc(sizeof(float) * (size_t)G.npane), median, dot_thr, wbox[4];
	const struct stroke **sp = xmalloc(sizeof(*sp) * (size_t)(G.npane + 1));
	int *best, npos = 0, i, j, n = G.npane;
	float *dist;
	u16 *raw;
	for (i = 0; i < n; i++) {
		const struct stroke *s = &G.pane[i];
		ws[i].idx = i;
		ws[i].owner = -1;
		bbox_of(&s, 1, ws[i].box);
		ext[i] = box_extent(ws[i].box);
	}
	qsort(ext, (size_t)n, sizeof(float), float_cmp);
	median = ext[n / 2];
	dot_thr = median * WORD_DOT_FRAC;
	if (dot_thr < DOT_PX)
		dot_thr = DOT_PX;
	for (i = 0; i < n; i++)
		ws[i].dot = box_extent(ws[i].box) <= dot_thr;
	/* attach dots lying above a letter stroke, within its width */
	for (i = 0; i < n; i++) {
		float cx = (ws[i].box[0] + ws[i].box[2]) * 0.5f, cy = (ws[i].box[1] + ws[i].box[3]) * 0.5f;
		float bestd = 1e30f;
		if (!ws[i].dot)
			continue;
		for (j = 0; j < n; j++) {
			float w, h, mx, d, jx;
			if (ws[j].dot)
				continue;
			w = ws[j].box[2] - ws[j].box[0];
			h = ws[j].box[3] - ws[j].box[1];
			mx = w * 0.5f > dot_thr ? w * 0.5f : dot_thr;
			if (cx < ws[j].box[0] - mx || cx > ws[j].box[2] + mx)
				continue;
			if (cy > ws[j].box[1] + h * 0.25f || cy < ws[j].box[1] - h * 1.5f - dot_thr)
				continue;
			jx = (ws[j].box[0] + ws[j].box[2]) * 0.5f;
			d = cx > jx ? cx - jx : jx - cx;
			if (d < bestd) {
				bestd = d;
				ws[i].owner = ws[j].idx;
			}
		}
	}
	qsort(ws, (size_t)n, sizeof(*ws), wstroke_cmp);
	raw = xmalloc(sizeof(u16) * (size_t)(n + 1));
	best = xmalloc(sizeof(int) * (size_t)n);
	dist = xmalloc(sizeof(float) * (size_t)n * (size_t)(nc ? nc : 1));
	for (i = 0; i < n; i++) {
		struct feat f;
		int ns = 0, b;
		if (ws[i].owner >= 0)
			continue;
		sp[ns++] = &G.pane[ws[i].idx];
		for (j = 0; j < n; j++)
			if (ws[j].owner == ws[i].idx)
				sp[ns++] = &G.pane[ws[j].idx];
		feat_make(sp, ns, ws[i].dot ? 1e30f : dot_thr, &f);
		b = match(&f, c, nc, dist + (size_t)npos * (size_t)nc);
		feat_free(&f);
		if (b < 0)
			continue;
		best[npos] = b;
		raw[npos++] = c[b].letter;
	}
	memcpy(wbox, ws[0].box, sizeof(wbox));
	for (i = 1; i < n; i++) {
		wbox[0] = ws[i].box[0] < wbox[0] ? ws[i].box[0] : wbox[0];
		wbox[1] = ws[i].box[1] < wbox[1] ? ws[i].box[1] : wbox[1];
		wbox[2] = ws[i].box[2] > wbox[2] ? ws[i].box[2] : wbox[2];
		wbox[3] = ws[i].box[3] > wbox[3] ? ws[i].box[3] : wbox[3];
	}
	for (i = 0; i < 4; i++)
		G.prompt_box[i] = (int)wbox[i];
	if (npos > 0) {
		if (use_prompt) {
			make_prompt(raw, npos, use_dict, c, nc, dist, best);
		} else {
			make_prompt(raw, npos, 0, c, nc, dist, best);
			put_out(out, out_len, raw, npos);
		}
	}
	free(ws);
	free(ext);
	free(sp);
	free(raw);
	free(best);
	free(dist);
	return npos > 0 ? 0 : 2;
}

/* Single character mode: all the strokes on the pane give one character. */
static int recognize_char(u16 *out, int out_len, const struct cand *c, int nc)
{
	const struct stroke **sp = xmalloc(sizeof(*sp) * (size_t)G.npane);
	float *dist = xmalloc(sizeof(float) * (size_t)(nc ? nc : 1));
	struct feat f;
	int i, b;
	for (i = 0; i < G.npane; i++)
		sp[i] = &G.pane[i];
	feat_make(sp, G.npane, DOT_PX, &f);
	b = match(&f, c, nc, dist);
	feat_free(&f);
	if (b >= 0)
		put_out(out, out_len, &c[b].letter, 1);
	free(sp);
	free(dist);
	return b >= 0 ? 0 : 2;
}

/* Recognizes the pane and empties it. Pane content 1, 2 and 4 are word panes, others (0, 3)
 * single character panes. Returns 0 on success, 1 for an empty pane, 2 when nothing could be
 * recognized (no usable templates). */
static int core_recognize(int pane_content, int use_dict, int use_cursive, int use_prompt, u16 *out,
		   int out_len, struct mg_result *mg, int max_time)
{
	struct cand *c = NULL;
	int nc, rc;
	(void)use_cursive;
	(void)max_time;
	LOCK();
	put_out(out, out_len, NULL, 0);
	G.prompt_n = 0;
	wl_clear(&G.prompt);
	if (mg) {
		mg->parser_status = 0;
		mg->kill_all_strokes = 1;
		mg->kill_first_n_strokes = G.npane;
	}
	if (G.npane == 0) {
		UNLOCK();
		return 1;
	}
	nc = candidates(&c);
	if (pane_content == 1 || pane_content == 2 || pane_content == 4)
		rc = recognize_word(use_dict, use_prompt, out, out_len, c, nc);
	else
		rc = recognize_char(out, out_len, c, nc);
	free(c);
	pane_clear();
	UNLOCK();
	return rc;
}

static int core_prompt_count(void)
{
	int n;
	LOCK();
	n = G.prompt_n;
	UNLOCK();
	return n;
}

/* Copies prompt word i: its variants into vars, its box into box. */
static int core_prompt_get(int i, struct wlist *vars, int box[4])
{
	int k;
	LOCK();
	if (i < 0 || i >= G.prompt_n) {
		UNLOCK();
		return -1;
	}
	for (k = 0; k < G.prompt.n; k++)
		wl_add(vars, G.prompt.w[k], G.prompt.len[k]);
	memcpy(box, G.prompt_box, sizeof(G.prompt_box));
	UNLOCK();
	return 0;
}

/* Words of the main language's dictionary (in file order), then its user words, that start
 * with the prefix (ignoring case); at most max. */
static int core_words_by_prefix(const u16 *prefix, int plen, int max, struct wlist *out)
{
	int pass, i;
	LOCK();
	for (pass = 0; pass < 2 && out->n < max; pass++) {
		struct langwords *lw = pass == 0 ? find_lw(G.dict, G.ndict, main_lang())
						 : find_lw(G.user, G.nuser, main_lang());
		if (!lw)
			continue;
		for (i = 0; i < lw->w.n && out->n < max; i++)
			if (u16_prefix_ci(lw->w.w[i], lw->w.len[i], prefix, plen) &&
			    wl_find_ci(out, lw->w.w[i], lw->w.len[i]) < 0)
				wl_add(out, lw->w.w[i], lw->w.len[i]);
	}
	UNLOCK();
	return out->n;
}

/* Why a word cannot be a user word of lang (WORD_OK if it can). */
static int word_check(int lang, const u16 *w, int len)
{
	struct charset *cs = find_cs(lang);
	struct langwords *d = find_lw(G.dict, G.ndict, lang), *u = find_lw(G.user, G.nuser, lang);
	int i;
	if (len < WORD_MIN_LEN || len > WORD_MAX_LEN)
		return WORD_BAD_LENGTH;
	for (i = 0; i < len; i++)
		if (!cs || (!cs_has(cs, w[i]) && !cs_has(cs, lower16(w[i])) &&
			    !cs_has(cs, upper16(w[i]))))
			return WORD_BAD_SYMBOL;
	if (d && wl_find_ci(&d->w, w, len) >= 0)
		return WORD_IN_DICT;
	if (u && wl_find_ci(&u->w, w, len) >= 0)
		return WORD_IN_USER;
	return WORD_OK;
}

static int core_user_add(int lang, const u16 *w, int len)
{
	int rc;
	LOCK();
	rc = word_check(lang, w, len);
	if (rc == WORD_OK) {
		wl_add(&user_words(lang, 1)->w, w, len);
		save_user_lang(lang);
	}
	UNLOCK();
	return rc;
}

static int core_user_delete(int lang, const u16 *w, int len)
{
	struct langwords *u;
	int i, rc = WORD_NOT_FOUND;
	LOCK();
	u = user_words(lang, 0);
	if (u && (i = wl_find_ci(&u->w, w, len)) >= 0) {
		wl_remove(&u->w, i);
		save_user_lang(lang);
		rc = WORD_OK;
	}
	UNLOCK();
	return rc;
}

static int core_user_edit(int lang, const u16 *nw, int nlen, const u16 *ow, int olen)
{
	struct langwords *u;
	int i, rc;
	LOCK();
	u = user_words(lang, 0);
	i = u ? wl_find_ci(&u->w, ow, olen) : -1;
	if (i < 0) {
		rc = WORD_NOT_FOUND;
	} else if (u16_eq_ci(nw, nlen, ow, olen) && nlen >= WORD_MIN_LEN && nlen <= WORD_MAX_LEN) {
		rc = WORD_OK;
	} else if ((rc = word_check(lang, nw, nlen)) == WORD_OK) {
		free(u->w.w[i]);
		u->w.w[i] = u16dup(nw, nlen);
		u->w.len[i] = nlen;
		save_user_lang(lang);
	}
	UNLOCK();
	return rc;
}

static int core_user_load(int lang, struct wlist *out)
{
	struct langwords *u;
	int i;
	LOCK();
	u = user_words(lang, 0);
	for (i = 0; u && i < u->w.n; i++)
		wl_add(out, u->w.w[i], u->w.len[i]);
	UNLOCK();
	return out->n;
}

/* Writes every language's user words; 0 on success. */
static int core_user_save(void)
{
	int i, rc = 0;
	LOCK();
	if (!G.user_dir)
		rc = -1;
	for (i = 0; i < G.nuser && rc == 0; i++)
		if (save_user_lang(G.user[i].lang) != 0)
			rc = -1;
	UNLOCK();
	return rc;
}

/* Letters of charset lang into out[max]. case_mode 0: as listed; 1: the lower-case letters;
 * 2: those in upper case. templated_only: only the letters that have templates (those the
 * recognizer can answer). */
static int core_get_charset(int lang, int case_mode, int templated_only, u16 *out, int max)
{
	struct charset *cs;
	int i, j, n = 0;
	LOCK();
	cs = find_cs(lang);
	for (i = 0; cs && i < cs->n && n < max; i++) {
		u16 c = cs->l[i];
		int dup = 0;
		if (case_mode != 0 && lower16(c) != c)
			continue;
		if (case_mode == 2)
			c = upper16(c);
		if (templated_only && !find_tmpl(c))
			continue;
		for (j = 0; j < n; j++)
			dup |= out[j] == c;
		if (!dup)
			out[n++] = c;
	}
	UNLOCK();
	return n;
}

/* A copy of one template variant for the copybook. */
struct vcopy {
	int ns;
	int *np;
	int **x, **y;
	int usage;
};

static void vcopy_free(struct vcopy *v, int n)
{
	int i, k;
	for (i = 0; i < n; i++) {
		for (k = 0; k < v[i].ns; k++) {
			free(v[i].x[k]);
			free(v[i].y[k]);
		}
		free(v[i].np);
		free(v[i].x);
		free(v[i].y);
	}
	free(v);
}

/* The variants of letter with their usage in lang; returns their count (*out malloc'd). */
static int core_get_variants(u16 letter, int lang, struct vcopy **out, int *grid)
{
	struct tmpl *t;
	int i, k, j, n;
	LOCK();
	t = find_tmpl(letter);
	n = t ? t->nv : 0;
	*grid = G.grid;
	*out = xcalloc((size_t)(n ? n : 1), sizeof(**out));
	for (i = 0; i < n; i++) {
		struct vcopy *v = &(*out)[i];
		v->ns = t->v[i].ns;
		v->usage = usage_of(lang, letter, i);
		v->np = xmalloc(sizeof(int) * (size_t)v->ns);
		v->x = xmalloc(sizeof(int *) * (size_t)v->ns);
		v->y = xmalloc(sizeof(int *) * (size_t)v->ns);
		for (k = 0; k < v->ns; k++) {
			const struct stroke *s = &t->v[i].s[k];
			v->np[k] = s->n;
			v->x[k] = xmalloc(sizeof(int) * (size_t)s->n);
			v->y[k] = xmalloc(sizeof(int) * (size_t)s->n);
			for (j = 0; j < s->n; j++) {
				v->x[k][j] = (int)(s->p[j].x + 0.5f);
				v->y[k][j] = (int)(s->p[j].y + 0.5f);
			}
		}
	}
	UNLOCK();
	return n;
}

/* Stores the usage of each variant of letter in lang and writes usage.txt; returns how many
 * were stored, -1 when the letter has no templates. */
static int core_set_usage(u16 letter, int lang, const int *u, int n)
{
	struct tmpl *t;
	struct usage *e = NULL;
	int i;
	LOCK();
	t = find_tmpl(letter);
	if (!t) {
		UNLOCK();
		return -1;
	}
	lang = resolve_lang(lang);
	if (n > t->nv)
		n = t->nv;
	if (n > MAX_USAGE_VARS)
		n = MAX_USAGE_VARS;
	for (i = 0; i < G.nusage; i++)
		if (G.usage[i].lang == lang && G.usage[i].letter == letter)
			e = &G.usage[i];
	if (!e) {
		G.usage = xrealloc(G.usage, sizeof(*G.usage) * (size_t)(G.nusage + 1));
		e = &G.usage[G.nusage++];
		memset(e, 0, sizeof(*e));
		e->lang = lang;
		e->letter = letter;
	}
	for (i = 0; i < n; i++)
		e->u[i] = (unsigned char)(u[i] < 0 ? 0 : u[i] > 2 ? 2 : u[i]);
	if (e->n < n)
		e->n = n;
	save_usage();
	UNLOCK();
	return n;
}

/* Every variant back to "often". */
static int core_restore_usage(void)
{
	int rc;
	LOCK();
	free(G.usage);
	G.usage = NULL;
	G.nusage = 0;
	rc = G.user_dir ? save_usage() : 0;
	UNLOCK();
	return rc;
}

/* ------------------------------------------------------------------------------------------ */
/* JNI marshalling helpers */

static char *j_str(JNIEnv *env, jstring s)
{
	const char *c;
	char *d;
	if (!s)
		return NULL;
	c = (*env)->GetStringUTFChars(env, s, NULL);
	if (!c)
		return NULL;
	d = xstrdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return d;
}

/* The first len chars of a char[] (all of it when len < 0 or too long); malloc'd. */
static u16 *j_chars(JNIEnv *env, jcharArray a, int len, int *n)
{
	int al = a ? (*env)->GetArrayLength(env, a) : 0;
	u16 *d;
	if (len < 0 || len > al)
		len = al;
	d = xmalloc(sizeof(u16) * (size_t)(len + 1));
	if (len > 0)
		(*env)->GetCharArrayRegion(env, a, 0, len, (jchar *)d);
	d[len] = 0;
	*n = len;
	return d;
}

static jcharArray j_new_chars(JNIEnv *env, const u16 *s, int n)
{
	jcharArray a = (*env)->NewCharArray(env, n);
	if (a && n > 0)
		(*env)->SetCharArrayRegion(env, a, 0, n, (const jchar *)s);
	return a;
}

static jobjectArray j_words(JNIEnv *env, const struct wlist *l)
{
	jclass cc = (*env)->FindClass(env, "[C");
	jobjectArray arr;
	int i;
	if (!cc)
		return NULL;
	arr = (*env)->NewObjectArray(env, l->n, cc, NULL);
	for (i = 0; arr && i < l->n; i++) {
		jcharArray w = j_new_chars(env, l->w[i], l->len[i]);
		if (!w)
			break;
		(*env)->SetObjectArrayElement(env, arr, i, w);
		(*env)->DeleteLocalRef(env, w);
	}
	(*env)->DeleteLocalRef(env, cc);
	return arr;
}

/* long[][] strokes (the first count of them when 0 <= count) to C arrays. */
static int j_strokes(JNIEnv *env, jobjectArray strokes, int count, int64_t ***arr, int **lens)
{
	int n = strokes ? (*env)->GetArrayLength(env, strokes) : 0, i, k;
	if (count >= 0 && count < n)
		n = count;
	*arr = xcalloc((size_t)(n ? n : 1), sizeof(**arr));
	*lens = xcalloc((size_t)(n ? n : 1), sizeof(**lens));
	for (i = 0; i < n; i++) {
		jlongArray e = (jlongArray)(*env)->GetObjectArrayElement(env, strokes, i);
		jlong *tmp;
		int len;
		if (!e)
			continue;
		len = (*env)->GetArrayLength(env, e);
		tmp = xmalloc(sizeof(jlong) * (size_t)(len ? len : 1));
		(*env)->GetLongArrayRegion(env, e, 0, len, tmp);
		(*arr)[i] = xmalloc(sizeof(int64_t) * (size_t)(len ? len : 1));
		for (k = 0; k < len; k++)
			(*arr)[i][k] = (int64_t)tmp[k];
		(*lens)[i] = len;
		free(tmp);
		(*env)->DeleteLocalRef(env, e);
	}
	return n;
}

static void free_strokes(int64_t **arr, int n, int *lens)
{
	int i;
	for (i = 0; i < n; i++)
		free(arr[i]);
	free(arr);
	free(lens);
}

/* ------------------------------------------------------------------------------------------ */
/* JNI wrapper bodies, shared by the classes' entry points */

static jint w_init(JNIEnv *env, jstring data_dir, jstring user_dir, jobjectArray paths,
		   jintArray ids, int reload)
{
	char *dd = j_str(env, data_dir), *ud = j_str(env, user_dir), **p;
	int np = paths ? (*env)->GetArrayLength(env, paths) : 0;
	int ni = ids ? (*env)->GetArrayLength(env, ids) : 0, n = np < ni ? np : ni, i, rc;
	int *iv = xcalloc((size_t)(n ? n : 1), sizeof(int));
	jint *tmp = xcalloc((size_t)(n ? n : 1), sizeof(jint));
	p = xcalloc((size_t)(n ? n : 1), sizeof(char *));
	if (n > 0)
		(*env)->GetIntArrayRegion(env, ids, 0, n, tmp);
	for (i = 0; i < n; i++) {
		jstring s = (jstring)(*env)->GetObjectArrayElement(env, paths, i);
		iv[i] = tmp[i];
		p[i] = j_str(env, s);
		if (s)
			(*env)->DeleteLocalRef(env, s);
	}
	if (reload)
		rc = core_reload_dictionaries(n, (const char *const *)p, iv);
	else
		rc = core_init(dd, ud, n, (const char *const *)p, iv);
	for (i = 0; i < n; i++)
		free(p[i]);
	free(p);
	free(iv);
	free(tmp);
	free(dd);
	free(ud);
	return rc;
}

static jint w_set_lockall(JNIEnv *env, jcharArray serial)
{
	int n;
	u16 *s = j_chars(env, serial, -1, &n);
	int rc = core_set_lockall(s, n);
	free(s);
	return rc;
}

static jint w_set_active(JNIEnv *env, jcharArray ids, jint max_time)
{
	int n, i, rc;
	u16 *c = j_chars(env, ids, -1, &n);
	int *iv = xmalloc(sizeof(int) * (size_t)(n ? n : 1));
	for (i = 0; i < n; i++)
		iv[i] = c[i];
	rc = core_set_active_charsets(iv, n, max_time);
	free(iv);
	free(c);
	return rc;
}

static jint w_add_stroke(JNIEnv *env, jobjectArray strokes, jint count, jint pane_content)
{
	int64_t **arr;
	int *lens, n = j_strokes(env, strokes, count, &arr, &lens), rc;
	rc = core_add_strokes(n, (const int64_t *const *)arr, lens, pane_content);
	free_strokes(arr, n, lens);
	return rc;
}

static jint w_add_stroke_from_file(JNIEnv *env, jstring path)
{
	char *p = j_str(env, path);
	int rc = core_add_strokes_from_file(p);
	free(p);
	return rc;
}

static jint w_dump_pane(JNIEnv *env, jobjectArray strokes, jstring path)
{
	char *p = j_str(env, path);
	int64_t **arr;
	int *lens, n = j_strokes(env, strokes, -1, &arr, &lens), rc;
	rc = core_dump_pane(strokes ? n : -1, (const int64_t *const *)arr, lens, p);
	free_strokes(arr, n, lens);
	free(p);
	return rc;
}

static jint w_recognize(JNIEnv *env, jint pane_content, jint use_dict, jint use_cursive,
			jint use_prompt, jcharArray out, jobject mg, jint max_time)
{
	int len = out ? (*env)->GetArrayLength(env, out) : 0, rc;
	u16 *buf = xcalloc((size_t)(len + 1), sizeof(u16));
	struct mg_result r;
	rc = core_recognize(pane_content, use_dict, use_cursive, use_prompt, buf, len, &r, max_time);
	if (len > 0)
		(*env)->SetCharArrayRegion(env, out, 0, len, (const jchar *)buf);
	free(buf);
	if (mg) {
		jclass cls = (*env)->GetObjectClass(env, mg);
		jfieldID fa = (*env)->GetFieldID(env, cls, "kill_all_strokes_", "C");
		jfieldID fk = fa ? (*env)->GetFieldID(env, cls, "kill_first_n_stokes_", "C") : NULL;
		jfieldID fp = fk ? (*env)->GetFieldID(env, cls, "parser_status_", "C") : NULL;
		if (fp) {
			(*env)->SetCharField(env, mg, fa, (jchar)r.kill_all_strokes);
			(*env)->SetCharField(env, mg, fk, (jchar)r.kill_first_n_strokes);
			(*env)->SetCharField(env, mg, fp, (jchar)r.parser_status);
		}
		(*env)->DeleteLocalRef(env, cls);
	}
	return rc;
}

static jint w_words_by_prefix(JNIEnv *env, jcharArray prefix, jint length, jobjectArray out)
{
	int plen, max = out ? (*env)->GetArrayLength(env, out) : 0, i, n;
	u16 *p = j_chars(env, prefix, length, &plen);
	struct wlist l;
	memset(&l, 0, sizeof(l));
	n = core_words_by_prefix(p, plen, max, &l);
	for (i = 0; i < n; i++) {
		jcharArray w = j_new_chars(env, l.w[i], l.len[i]);
		if (!w) {
			n = i;
			break;
		}
		(*env)->SetObjectArrayElement(env, out, i, w);
		(*env)->DeleteLocalRef(env, w);
	}
	wl_clear(&l);
	free(p);
	return n;
}

static jint w_prompt_words(JNIEnv *env, jobjectArray data)
{
	int n = core_prompt_count(), len = data ? (*env)->GetArrayLength(env, data) : 0, i, done = 0;
	if (n > len)
		n = len;
	for (i = 0; i < n; i++) {
		jobject o = (*env)->GetObjectArrayElement(env, data, i);
		struct wlist l;
		int box[4];
		jclass cls;
		jfieldID fw, f1, f2, f3, f4;
		jobjectArray vars;
		if (!o)
			continue;
		memset(&l, 0, sizeof(l));
		if (core_prompt_get(i, &l, box) != 0) {
			(*env)->DeleteLocalRef(env, o);
			break;
		}
		cls = (*env)->GetObjectClass(env, o);
		fw = (*env)->GetFieldID(env, cls, "word_vars", "[[C");
		f1 = fw ? (*env)->GetFieldID(env, cls, "x1", "I") : NULL;
		f2 = f1 ? (*env)->GetFieldID(env, cls, "y1", "I") : NULL;
		f3 = f2 ? (*env)->GetFieldID(env, cls, "x2", "I") : NULL;
		f4 = f3 ? (*env)->GetFieldID(env, cls, "y2", "I") : NULL;
		vars = f4 ? j_words(env, &l) : NULL;
		if (vars) {
			(*env)->SetObjectField(env, o, fw, vars);
			(*env)->SetIntField(env, o, f1, box[0]);
			(*env)->SetIntField(env, o, f2, box[1]);
			(*env)->SetIntField(env, o, f3, box[2]);
			(*env)->SetIntField(env, o, f4, box[3]);
			(*env)->DeleteLocalRef(env, vars);
			done++;
		}
		wl_clear(&l);
		(*env)->DeleteLocalRef(env, cls);
		(*env)->DeleteLocalRef(env, o);
		if (!vars)
			break;
	}
	return done;
}

static jobjectArray w_load_user_words(JNIEnv *env, int lang)
{
	struct wlist l;
	jobjectArray a;
	memset(&l, 0, sizeof(l));
	core_user_load(lang, &l);
	a = j_words(env, &l);
	wl_clear(&l);
	return a;
}

/* adds or deletes one user word: op is core_user_add or core_user_delete */
static jint w_user_word(JNIEnv *env, jcharArray word, int len, int lang,
			int (*op)(int, const u16 *, int))
{
	int n, rc;
	u16 *w = j_chars(env, word, len, &n);
	rc = op(lang, w, n);
	free(w);
	return rc;
}

static jint w_edit_word(JNIEnv *env, jcharArray new_word, jcharArray old_word, int lang)
{
	int nn, no, rc;
	u16 *nw = j_chars(env, new_word, -1, &nn), *ow = j_chars(env, old_word, -1, &no);
	rc = core_user_edit(lang, nw, nn, ow, no);
	free(nw);
	free(ow);
	return rc;
}

static jint w_get_charset(JNIEnv *env, int lang, int case_mode, int templated_only,
			  jcharArray out)
{
	int max = out ? (*env)->GetArrayLength(env, out) : 0, n;
	u16 *buf = xcalloc((size_t)(max + 1), sizeof(u16));
	n = core_get_charset(lang, case_mode, templated_only, buf, max);
	if (n > 0)
		(*env)->SetCharArrayRegion(env, out, 0, n, (const jchar *)buf);
	free(buf);
	return n;
}

static jobjectArray j_int_rows(JNIEnv *env, int **rows, const int *np, int n)
{
	jclass ic = (*env)->FindClass(env, "[I");
	jobjectArray a = ic ? (*env)->NewObjectArray(env, n, ic, NULL) : NULL;
	int k;
	for (k = 0; a && k < n; k++) {
		jintArray r = (*env)->NewIntArray(env, np[k]);
		if (!r)
			return NULL;
		if (np[k] > 0)
			(*env)->SetIntArrayRegion(env, r, 0, np[k], (const jint *)rows[k]);
		(*env)->SetObjectArrayElement(env, a, k, r);
		(*env)->DeleteLocalRef(env, r);
	}
	if (ic)
		(*env)->DeleteLocalRef(env, ic);
	return a;
}

static jint w_get_variants(JNIEnv *env, jobject container, jchar letter, int lang)
{
	struct vcopy *v;
	int grid, n = core_get_variants(letter, lang, &v, &grid), i;
	jclass vc = (*env)->FindClass(env, "com/cyrilor/PenReaderSerial/VariantTrajectory");
	jmethodID ctor = vc ? (*env)->GetMethodID(env, vc, "<init>", "()V") : NULL;
	jfieldID fx = NULL, fy = NULL, fgx = NULL, fgy = NULL, fg = NULL, fu = NULL, fs = NULL;
	jobjectArray arr = NULL;
	if (ctor) {
		fx = (*env)->GetFieldID(env, vc, "x_", "[[I");
		fy = fx ? (*env)->GetFieldID(env, vc, "y_", "[[I") : NULL;
		fgx = fy ? (*env)->GetFieldID(env, vc, "gab_unit_x", "I") : NULL;
		fgy = fgx ? (*env)->GetFieldID(env, vc, "gab_unit_y", "I") : NULL;
		fg = fgy ? (*env)->GetFieldID(env, vc, "group_ind_", "I") : NULL;
		fu = fg ? (*env)->GetFieldID(env, vc, "usage_", "I") : NULL;
		fs = fu ? (*env)->GetFieldID(env, vc, "symb_", "C") : NULL;
	}
	if (fs)
		arr = (*env)->NewObjectArray(env, n, vc, NULL);
	for (i = 0; arr && i < n; i++) {
		jobject o = (*env)->NewObject(env, vc, ctor);
		jobjectArray xs, ys;
		if (!o) {
			arr = NULL;
			break;
		}
		xs = j_int_rows(env, v[i].x, v[i].np, v[i].ns);
		ys = xs ? j_int_rows(env, v[i].y, v[i].np, v[i].ns) : NULL;
		if (!ys) {
			arr = NULL;
			break;
		}
		(*env)->SetObjectField(env, o, fx, xs);
		(*env)->SetObjectField(env, o, fy, ys);
		(*env)->SetIntField(env, o, fgx, grid);
		(*env)->SetIntField(env, o, fgy, grid);
		(*env)->SetIntField(env, o, fg, i);
		(*env)->SetIntField(env, o, fu, v[i].usage);
		(*env)->SetCharField(env, o, fs, letter);
		(*env)->SetObjectArrayElement(env, arr, i, o);
		(*env)->DeleteLocalRef(env, xs);
		(*env)->DeleteLocalRef(env, ys);
		(*env)->DeleteLocalRef(env, o);
	}
	vcopy_free(v, n);
	if (vc)
		(*env)->DeleteLocalRef(env, vc);
	if (!arr)
		return -1;
	if (container) {
		jclass cc = (*env)->GetObjectClass(env, container);
		jfieldID fv = (*env)->GetFieldID(env, cc, "vtrs",
						 "[Lcom/cyrilor/PenReaderSerial/VariantTrajectory;");
		if (!fv)
			return -1;
		(*env)->SetObjectField(env, container, fv, arr);
		(*env)->DeleteLocalRef(env, cc);
	}
	return n;
}

static jint w_set_usage(JNIEnv *env, jbyteArray usage, jchar letter, int lang)
{
	int n = usage ? (*env)->GetArrayLength(env, usage) : 0, i, rc;
	jbyte *b = xmalloc((size_t)(n ? n : 1));
	int *u = xmalloc(sizeof(int) * (size_t)(n ? n : 1));
	if (n > 0)
		(*env)->GetByteArrayRegion(env, usage, 0, n, b);
	for (i = 0; i < n; i++)
		u[i] = b[i];
	rc = core_set_usage(letter, lang, u, n);
	free(b);
	free(u);
	return rc;
}

/* NativeFunctionsHolder passes language-less calls: a known charset id is used as it is,
 * anything else means the active main language. */
static int lang_or_main(int lang)
{
	return core_known_lang(lang) ? lang : core_main_lang();
}

/* ------------------------------------------------------------------------------------------ */
/* com.cyrilor.PenReaderSerial.PenReader */

JNIEXPORT jint JNICALL Java_com_cyrilor_PenReaderSerial_PenReader_crInit(JNIEnv *env, jclass cls,
	jstring data_dir, jstring user_dir, jobjectArray paths, jintArray ids)
{
	(void)cls;
	return w_init(env, data_dir, user_dir, paths, ids, 0);
}

JNIEXPORT jint JNICALL Java_com_cyrilor_PenReaderSerial_PenReader_crSetLockall(JNIEnv *env,
	jclass cls, jcharArray serial)
{
	(void)cls;
	return w_set_lockall(env, serial);
}

JNIEXPORT jint JNICALL Java_com_cyrilor_PenReaderSerial_PenReader_crClearPane(JNIEnv *env,
	jobject self)
{
	(void)env;
	(void)self;
	return core_clear_pane();
}

JNIEXPORT jint JNICALL Java_com_cyrilor_PenReaderSerial_PenReader_crSetActiveCharSets(
	JNIEnv *env, jobject self, jcharArray ids, jint max_time)
{
	(void)self;
	return w_set_active(env, ids, max_time);
}

JNIEXPORT jint JNICALL Java_com_cyrilor_PenReaderSerial_PenReader_crAddStroke(JNIEnv *env,
	jobject self, jobjectArray strokes, jint count, jint a, jint b, jint pane_content)
{
	(void)self;
	(void)a;
	(void)b;
	return w_add_stroke(env, strokes, count, pane_content);
}

JNIEXPORT jint JNICALL Java_com_cyrilor_PenReaderSerial_PenReader_crAddStrokeFromFile(
	JNIEnv *env, jobject self, jstring path)
{
	(void)self;
	return w_add_stroke_from_file(env, path);
}

JNIEXPORT jint JNICALL Java_com_cyrilor_PenReaderSerial_PenReader_crRecognize(JNIEnv *env,
	jobject self, jshort pane_content, jshort use_dict, jshort use_cursive, jshort use_prompt,
	jcharArray out, jobject mg, jint max_time)
{
	(void)self;
	return w_recognize(env, pane_content, use_dict, use_cursive, use_prompt, out, mg, max_time);
}

JNIEXPORT jint JNICALL Java_com_cyrilor_PenReaderSerial_PenReader_crGetWordsByPrefix(
	JNIEnv *env, jobject self, jcharArray prefix, jint length, jobjectArray out)
{
	(void)self;
	return w_words_by_prefix(env, prefix, length, out);
}

JNIEXPORT jint JNICALL Java_com_cyrilor_PenReaderSerial_PenReader_crDumpPane(JNIEnv *env,
	jobject self, jobjectArray strokes, jstring path)
{
	(void)self;
	return w_dump_pane(env, strokes, path);
}

JNIEXPORT jint JNICALL Java_com_cyrilor_PenReaderSerial_PenReader_crGetPromptWordsNumber(
	JNIEnv *env, jobject self)
{
	(void)env;
	(void)self;
	return core_prompt_count();
}

JNIEXPORT jint JNICALL Java_com_cyrilor_PenReaderSerial_PenReader_crGetPromptWords(JNIEnv *env,
	jobject self, jobjectArray data)
{
	(void)self;
	return w_prompt_words(env, data);
}

JNIEXPORT jint JNICALL Java_com_cyrilor_PenReaderSerial_PenReader_crmReloadDictionaries(
	JNIEnv *env, jobject self, jobjectArray paths, jintArray ids)
{
	(void)self;
	return w_init(env, NULL, NULL, paths, ids, 1);
}

/* ------------------------------------------------------------------------------------------ */
/* com.cyrilor.PenReaderSerial.PRUserDictionary */

JNIEXPORT jobjectArray JNICALL Java_com_cyrilor_PenReaderSerial_PRUserDictionary_crLoadUserWords(
	JNIEnv *env, jobject self, jint lang)
{
	(void)self;
	return w_load_user_words(env, lang);
}

JNIEXPORT jint JNICALL Java_com_cyrilor_PenReaderSerial_PRUserDictionary_crAddWord(JNIEnv *env,
	jobject self, jcharArray word, jint lang)
{
	(void)self;
	return w_user_word(env, word, -1, lang, core_user_add);
}

JNIEXPORT jint JNICALL Java_com_cyrilor_PenReaderSerial_PRUserDictionary_crDeleteWord(
	JNIEnv *env, jobject self, jcharArray word, jint lang)
{
	(void)self;
	return w_user_word(env, word, -1, lang, core_user_delete);
}

JNIEXPORT jint JNICALL Java_com_cyrilor_PenReaderSerial_PRUserDictionary_crEditWord(JNIEnv *env,
	jobject self, jcharArray new_word, jcharArray old_word, jint lang)
{
	(void)self;
	return w_edit_word(env, new_word, old_word, lang);
}

JNIEXPORT jint JNICALL Java_com_cyrilor_PenReaderSerial_PRUserDictionary_crSaveUserWords(
	JNIEnv *env, jobject self)
{
	(void)env;
	(void)self;
	return core_user_save();
}

/* ------------------------------------------------------------------------------------------ */
/* com.cyrilor.PenReaderSerial.LoadOneDictionary */

JNIEXPORT jint JNICALL Java_com_cyrilor_PenReaderSerial_LoadOneDictionary_crmReloadDictionaries(
	JNIEnv *env, jobject self, jobjectArray paths, jintArray ids)
{
	(void)self;
	return w_init(env, NULL, NULL, paths, ids, 1);
}

/* ------------------------------------------------------------------------------------------ */
/* com.cyrilor.PenReaderSerial.PRCopyBookLetter: what 1 = the letters that have templates (what
 * the copybook can show), any other value = the whole charset. */

JNIEXPORT jint JNICALL Java_com_cyrilor_PenReaderSerial_PRCopyBookLetter_crGetCharset(
	JNIEnv *env, jobject self, jint what, jint lang, jcharArray out)
{
	(void)self;
	return w_get_charset(env, lang, 0, what == 1, out);
}

/* ------------------------------------------------------------------------------------------ */
/* com.cyrilor.PenReaderSerial.PRCopyBookVariant and PRCopyBookLang */

JNIEXPORT jint JNICALL Java_com_cyrilor_PenReaderSerial_PRCopyBookVariant_GetVariantsTrajectories(
	JNIEnv *env, jobject self, jobject container, jchar letter, jint lang)
{
	(void)self;
	return w_get_variants(env, container, letter, lang);
}

JNIEXPORT jint JNICALL Java_com_cyrilor_PenReaderSerial_PRCopyBookVariant_SetVariantsUsage(
	JNIEnv *env, jobject self, jbyteArray usage, jchar letter, jint lang)
{
	(void)self;
	return w_set_usage(env, usage, letter, lang);
}

JNIEXPORT jint JNICALL Java_com_cyrilor_PenReaderSerial_PRCopyBookLang_RestoreVariantsUsage(
	JNIEnv *env, jobject self)
{
	(void)env;
	(void)self;
	return core_restore_usage();
}

/* ------------------------------------------------------------------------------------------ */
/* com.cyrilor.PenNative.NativeFunctionsHolder (all static) */

JNIEXPORT jint JNICALL Java_com_cyrilor_PenNative_NativeFunctionsHolder_crInit(JNIEnv *env,
	jclass cls, jstring data_dir, jstring user_dir, jobjectArray paths, jintArray ids)
{
	(void)cls;
	return w_init(env, data_dir, user_dir, paths, ids, 0);
}

JNIEXPORT jint JNICALL Java_com_cyrilor_PenNative_NativeFunctionsHolder_crmReloadDictionaries(
	JNIEnv *env, jclass cls, jobjectArray paths, jintArray ids)
{
	(void)cls;
	return w_init(env, NULL, NULL, paths, ids, 1);
}

JNIEXPORT jint JNICALL Java_com_cyrilor_PenNative_NativeFunctionsHolder_crSetActiveCharSets(
	JNIEnv *env, jclass cls, jcharArray ids, jint max_time)
{
	(void)cls;
	return w_set_active(env, ids, max_time);
}

JNIEXPORT jint JNICALL Java_com_cyrilor_PenNative_NativeFunctionsHolder_crClearPane(JNIEnv *env,
	jclass cls)
{
	(void)env;
	(void)cls;
	return core_clear_pane();
}

JNIEXPORT jint JNICALL Java_com_cyrilor_PenNative_NativeFunctionsHolder_crAddStroke(JNIEnv *env,
	jclass cls, jobjectArray strokes, jint count, jint a, jint b, jint pane_content)
{
	(void)cls;
	(void)a;
	(void)b;
	return w_add_stroke(env, strokes, count, pane_content);
}

/* word, length: the first length chars of word (all of it when length is out of range),
 * for the active main language */
JNIEXPORT jint JNICALL Java_com_cyrilor_PenNative_NativeFunctionsHolder_crAddWord(JNIEnv *env,
	jclass cls, jcharArray word, jint length)
{
	(void)cls;
	return w_user_word(env, word, length, core_main_lang(), core_user_add);
}

/* word is the old word, newWord the new one (as the parameter names say); length unused */
JNIEXPORT jint JNICALL Java_com_cyrilor_PenNative_NativeFunctionsHolder_crEditWord(JNIEnv *env,
	jclass cls, jcharArray word, jcharArray new_word, jint length)
{
	(void)cls;
	(void)length;
	return w_edit_word(env, new_word, word, core_main_lang());
}

JNIEXPORT jint JNICALL Java_com_cyrilor_PenNative_NativeFunctionsHolder_crDeleteWord(JNIEnv *env,
	jclass cls, jcharArray word, jint length)
{
	(void)cls;
	return w_user_word(env, word, length, core_main_lang(), core_user_delete);
}

JNIEXPORT jint JNICALL Java_com_cyrilor_PenNative_NativeFunctionsHolder_crAddStrokeFromFile(
	JNIEnv *env, jclass cls, jstring path)
{
	(void)cls;
	return w_add_stroke_from_file(env, path);
}

JNIEXPORT jint JNICALL Java_com_cyrilor_PenNative_NativeFunctionsHolder_crDumpPane(JNIEnv *env,
	jclass cls, jobjectArray strokes, jstring path)
{
	(void)cls;
	return w_dump_pane(env, strokes, path);
}

JNIEXPORT jint JNICALL Java_com_cyrilor_PenNative_NativeFunctionsHolder_crSaveUserWords(
	JNIEnv *env, jclass cls)
{
	(void)env;
	(void)cls;
	return core_user_save();
}

JNIEXPORT jobjectArray JNICALL Java_com_cyrilor_PenNative_NativeFunctionsHolder_crLoadUserWords(
	JNIEnv *env, jclass cls, jint lang)
{
	(void)cls;
	return w_load_user_words(env, lang_or_main(lang));
}

JNIEXPORT jint JNICALL Java_com_cyrilor_PenNative_NativeFunctionsHolder_crGetWordsByPrefix(
	JNIEnv *env, jclass cls, jcharArray prefix, jint length, jobjectArray out)
{
	(void)cls;
	return w_words_by_prefix(env, prefix, length, out);
}

JNIEXPORT jint JNICALL Java_com_cyrilor_PenNative_NativeFunctionsHolder_crGetPromptWords(
	JNIEnv *env, jclass cls, jobjectArray data)
{
	(void)cls;
	return w_prompt_words(env, data);
}

JNIEXPORT jint JNICALL Java_com_cyrilor_PenNative_NativeFunctionsHolder_crGetPromptWordsNumber(
	JNIEnv *env, jclass cls)
{
	(void)env;
	(void)cls;
	return core_prompt_count();
}

JNIEXPORT jint JNICALL Java_com_cyrilor_PenNative_NativeFunctionsHolder_crRecognize(JNIEnv *env,
	jclass cls, jshort pane_content, jshort use_dict, jshort use_cursive, jshort use_prompt,
	jcharArray out, jobject mg, jint max_time)
{
	(void)cls;
	return w_recognize(env, pane_content, use_dict, use_cursive, use_prompt, out, mg, max_time);
}

JNIEXPORT jint JNICALL Java_com_cyrilor_PenNative_NativeFunctionsHolder_crSetLockall(JNIEnv *env,
	jclass cls, jcharArray serial)
{
	(void)cls;
	return w_set_lockall(env, serial);
}

JNIEXPORT jint JNICALL Java_com_cyrilor_PenNative_NativeFunctionsHolder_crGetShiftState(
	JNIEnv *env, jclass cls)
{
	(void)env;
	(void)cls;
	return core_get_shift();
}

JNIEXPORT jint JNICALL Java_com_cyrilor_PenNative_NativeFunctionsHolder_crSetShiftState(
	JNIEnv *env, jclass cls, jshort state)
{
	(void)env;
	(void)cls;
	return core_set_shift(state);
}

/* the main language's lower-case letters, or upper-case ones when is_shift != 0; only the
 * letters that have templates when is_short != 0 */
JNIEXPORT jint JNICALL Java_com_cyrilor_PenNative_NativeFunctionsHolder_crGetCharset(JNIEnv *env,
	jclass cls, jint is_shift, jint is_short, jcharArray out)
{
	(void)cls;
	return w_get_charset(env, core_main_lang(), is_shift ? 2 : 1, is_short != 0, out);
}

JNIEXPORT jint JNICALL Java_com_cyrilor_PenNative_NativeFunctionsHolder_GetVariantsTrajectories(
	JNIEnv *env, jclass cls, jobject container, jchar letter, jint lang)
{
	(void)cls;
	return w_get_variants(env, container, letter, lang_or_main(lang));
}

JNIEXPORT jint JNICALL Java_com_cyrilor_PenNative_NativeFunctionsHolder_SetVariantsUsage(
	JNIEnv *env, jclass cls, jbyteArray usage, jchar letter, jint lang)
{
	(void)cls;
	return w_set_usage(env, usage, letter, lang_or_main(lang));
}

JNIEXPORT jint JNICALL Java_com_cyrilor_PenNative_NativeFunctionsHolder_RestoreVariantsUsage(
	JNIEnv *env, jclass cls)
{
	(void)env;
	(void)cls;
	return core_restore_usage();
}
