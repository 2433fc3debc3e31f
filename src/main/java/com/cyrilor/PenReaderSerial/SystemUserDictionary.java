/*
 * Returns word-completion suggestions for a typed prefix. It gets them either by scanning a
 * UTF-16LE dictionary text file or by calling PenReader's crGetWordsByPrefix. GetSuggestions reads
 * the "use_files_search" preference on each call to choose the path. The engine path keeps a list
 * of cached entries for one- and two-letter prefixes and one reusable entry for longer prefixes,
 * all in fields shared across calls. SetDictFile sets the file name and resets those caches. Both
 * paths return the input first, then words for as long as a length budget allows.
 */
package com.cyrilor.PenReaderSerial;

import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class SystemUserDictionary							
{
	private FileOutputStream output_stream = null;		
	private FileInputStream input_stream = null;		
	private BufferedReader breader = null;

	private String dict_filename = ""; 
	
	/**
	 * Row count of the output array handed to the engine for one- and two-letter prefixes and for
	 * uncached requests; also the least number of reusable matches the long-prefix entry must
	 * have.
	 */
	private final int max_words_to_show = 5;		
	
	/**
	 * Row count used for prefixes of three or more letters, so the single entry holds enough words
	 * to filter for longer prefixes typed later.
	 */
	private final int max_words_to_cache = 50;
	// Cached suggestions for one- and two-letter prefixes
	private ArrayList<WordsByPrefix> words_letter_1_arr = new ArrayList<WordsByPrefix>(); 
	private ArrayList<WordsByPrefix> words_letter_2_arr = new ArrayList<WordsByPrefix>();
	// Single cache entry reused for prefixes of three or more letters
	private WordsByPrefix words_letter_3 = new WordsByPrefix();
	
	/**
	 * Incremented once per engine lookup (miss) or per answer served without the engine (hit).
	 */
	private int cache_miss = 0;
	private int cache_hit = 0;
	
	/**
	 * When false, every request goes to the engine with a max_words_to_show array and nothing is
	 * stored.
	 */
	boolean use_cache = true;
	/**
	 * When true, prefixes of three or more letters skip the single entry and always query the
	 * engine.
	 */
	boolean allways_get_3_plus = false;
	
	/**
	 * Buffer shared between the lookup and the result-building loop; after a hit it is the cached
	 * entry's own array.
	 */
	private char[][] output_jwords = null;
	
	private PenReader PenReader_ref;

	public SystemUserDictionary(PenReader pr)
	{
		PenReader_ref = pr;
	}
	
	/**
	 * Index 0 selects the Russian file and 1 the English file; any other index keeps the previous
	 * name. Caches are reset either way, so words found for the old setting are not reused.
	 */
	public void SetDictFile(int main_lang_index)
	{
		if(main_lang_index == 0)
			dict_filename = "/sdcard/russian.txt";
		else if(main_lang_index == 1)
			dict_filename = "/sdcard/english.txt";
		words_letter_1_arr = new ArrayList<WordsByPrefix>(); 
		words_letter_2_arr = new ArrayList<WordsByPrefix>();
		words_letter_3 = new WordsByPrefix();
	}
	
	public ArrayList<String> GetSuggestions(String str)
	{		
		
		// The preference defaults to false, so the engine path is used unless the option was
		// turned on.
		boolean use_file_search = PreferenceManager.getDefaultSharedPreferences(PenReader_ref).getBoolean("use_files_search", false);
		long starttime = SystemClock.elapsedRealtime();
		ArrayList<String> result;
		if(use_file_search)
			result = GetSuggestionsFromFiles(str);
		else
			result = GetSuggestionsFromCore(str);
		long elapsed_time = SystemClock.elapsedRealtime() - starttime;
		
		if(cache_miss + cache_hit > 0)
		{
			float hit_ratio = (float)cache_hit / (float)(cache_miss + cache_hit);
		}
		
		return result;
	}
	
	/**
	 * The input is lowercased for lookup and comparison, but the original string is the first item
	 * of the result.
	 */
	private ArrayList<String> GetSuggestionsFromCore(String str)
	{
		ArrayList<String> ls = new ArrayList<String>();
		String word;
		ls.add(str);
		
		String str_low = str.toLowerCase();
		char[] prefix = str_low.toCharArray();
		int words_cnt = 0;
		int prefix_length = str_low.length();
		boolean need_new_words = false;
		
		if(use_cache)
		{
			if(prefix_length == 1)
			{
				int array_size = words_letter_1_arr.size();
				// On a match the cached rows and count are reused. Otherwise an entry holding only
				// the prefix is added first, so the store step after the engine call can find it
				// and fill it.
				if(array_size != 0)
				{
					boolean finded = false;
					WordsByPrefix words_letter_1 = null;
					int prefix_ind = 0;
					for(prefix_ind = 0; prefix_ind < array_size; prefix_ind++)
					{
						words_letter_1 = words_letter_1_arr.get(prefix_ind);
						if(words_letter_1.prefix_ != null)
							if(words_letter_1.prefix_.equals(str_low))
							{
								finded = true;
								break;
							}
					}
					if(finded)
					{
						output_jwords = words_letter_1.output_jwords_;
						words_cnt = words_letter_1.words_cnt_;
					}
					else
					{
						WordsByPrefix words_letter_1_new = new WordsByPrefix();
						words_letter_1_new.prefix_ = str_low;
						// If the engine then returns no words, this entry stays with a count of 0.
						// A later request for the same letter finds it and counts a hit with an
						// empty result, without asking the engine again.
						words_letter_1_arr.add(words_letter_1_new);
						output_jwords = new char[max_words_to_show][];
						need_new_words = true;
					}
				}
				else
				{
					WordsByPrefix words_letter_1_new = new WordsByPrefix();
					words_letter_1_new.prefix_ = str_low;
					words_letter_1_arr.add(words_letter_1_new);
					output_jwords = new char[max_words_to_show][];
					need_new_words = true;
				}
			}
			else if(prefix_length == 2)
			{
				int array_size = words_letter_2_arr.size();
				if(array_size != 0)
				{
					boolean finded = false;
					WordsByPrefix words_letter_2 = null;
					int prefix_ind = 0;
					for(prefix_ind = 0; prefix_ind < array_size; prefix_ind++)
					{
						words_letter_2 = words_letter_2_arr.get(prefix_ind);
						if(words_letter_2.prefix_ != null)
							if(words_letter_2.prefix_.equals(str_low))
							{
								finded = true;
								break;
							}
					}
					if(finded)
					{
						output_jwords = words_letter_2.output_jwords_;
						words_cnt = words_letter_2.words_cnt_;
					}
					else
					{
						WordsByPrefix words_letter_2_new = new WordsByPrefix();
						words_letter_2_new.prefix_ = str_low;
						words_letter_2_arr.add(words_letter_2_new);
						output_jwords = new char[max_words_to_show][];
						need_new_words = true;
					}
				}
				else
				{
					WordsByPrefix words_letter_2_new = new WordsByPrefix();					
					words_letter_2_new.prefix_ = str_low;
					words_letter_2_arr.add(words_letter_2_new);
					output_jwords = new char[max_words_to_show][];
					need_new_words = true;
				}
			}
			else
			{
				if(!allways_get_3_plus)
				{	
					// The entry is reused only when one prefix starts with the other, e.g. cached
					// "app" with typed "appl", or cached "appl" with typed "app".
					if((words_letter_3.prefix_ == null) || 
						((!str_low.startsWith(words_letter_3.prefix_)) &&
						 (!words_letter_3.prefix_.startsWith(str_low))))
					{
						output_jwords = new char[max_words_to_cache][];
						need_new_words = true;
					}
					else
					{
						boolean finded = false;
						String word_cache;
						int finded_ind = -1;
						int old_words_cnt = 0;
						int new_words_cnt = 0;
						// Counts cached words that start with the new prefix and notes the first
						// match.
						for(int i = 0; i < words_letter_3.words_cnt_; i++)
						{
							word_cache = new String(words_letter_3.output_jwords_[i]);						
							if(word_cache.startsWith(str_low))
							{
								if(finded_ind == -1)
								{
									finded = true;
									finded_ind = i;
								}
								new_words_cnt++;
							}							
						}
						if(finded)
						{
							output_jwords = new char[max_words_to_cache][];
							words_cnt = new_words_cnt;
							// The entry keeps all the words of its prefix; the copy loop below
							// filters them for the new prefix.
							old_words_cnt = words_letter_3.words_cnt_;
							// Too few matches (e.g. 3 when 5 are needed) falls back to the engine
							// with a fresh 50-row array.
							if(words_cnt < max_words_to_show)
							{
								need_new_words = true;
							}
							else
							{
								// Copies only the matching rows into the new array, so the result
								// loop reads exactly words_cnt filled rows; the cached entry
								// itself is left unchanged.
								int out_ind = 0;
								for(int i = 0; i < old_words_cnt; i++)
								{
									word_cache = new String(words_letter_3.output_jwords_[i]);						
									if(word_cache.startsWith(str_low))
									{
										output_jwords[out_ind] = words_letter_3.output_jwords_[i]; 
										out_ind++;
									}							
								}								
							}
						}
						else
						{
							output_jwords = new char[max_words_to_cache][];
							need_new_words = true;
						}						
					}
				}
				else
				{
					output_jwords = new char[max_words_to_show][];
					need_new_words = true;
				}
			}			
		}
		else
		{
			output_jwords = new char[max_words_to_show][];
			need_new_words = true;
		}
		if(need_new_words)
		{
			try
			{
				// The engine fills output_jwords and returns how many rows it filled. If the
				// native method is not linked, the error is swallowed and words_cnt keeps its
				// earlier value.
				words_cnt = PenReader_ref.crGetWordsByPrefix(prefix, prefix.length, output_jwords);
			}
			catch (UnsatisfiedLinkError ule)
			{
			}	
			if(use_cache)
			{
				// Results are stored only when the engine found words. For one or two letters they
				// go into the placeholder entry added before the call; for longer prefixes they
				// replace the single entry's prefix, rows and count.
				if((words_cnt > 0) && (prefix_length == 1))
				{
					int array_size = words_letter_1_arr.size();
					boolean finded = false;
					WordsByPrefix words_letter_1 = null;
					int prefix_ind = 0;
					for(prefix_ind = 0; prefix_ind < array_size; prefix_ind++)
					{
						words_letter_1 = words_letter_1_arr.get(prefix_ind);
						if(words_letter_1.prefix_.equals(str_low))
						{
							finded = true;
							break;
						}
					}
					if(finded)
					{
						words_letter_1.output_jwords_ = output_jwords;
						words_letter_1.words_cnt_ = words_cnt;
					}
				}
				else if((words_cnt > 0) && (prefix_length == 2))
				{
					int array_size = words_letter_2_arr.size();
					boolean finded = false;
					WordsByPrefix words_letter_2 = null;
					int prefix_ind = 0;
					for(prefix_ind = 0; prefix_ind < array_size; prefix_ind++)
					{
						words_letter_2 = words_letter_2_arr.get(prefix_ind);
						if(words_letter_2.prefix_.equals(str_low))
						{
							finded = true;
							break;
						}
					}
					if(finded)
					{
						words_letter_2.output_jwords_ = output_jwords;
						words_letter_2.words_cnt_ = words_cnt;
					}
				}
				else
				{
					if(!allways_get_3_plus)
					{
						if(words_cnt > 0)
						{
							words_letter_3.prefix_ = str_low;
							words_letter_3.output_jwords_ = output_jwords;
							words_letter_3.words_cnt_ = words_cnt;
						}
					}
				}
			}
			cache_miss++;
		}
		else
		{
			cache_hit++;
		}
		
		if(words_cnt > 0)
		{
			// The length budget counts each item plus 3. For input "ab" it starts at 5; "about"
			// brings it to 13, "absolute" to 24, and "abstract" would reach 35, so the loop stops
			// there.
			int summary_length = str_low.length() + 3;
			for(int ind = 0; ind < words_cnt; ind++)
			{
				word = "";
				char[] char_word = output_jwords[ind];
				// Builds the word from every char of its row.
				for(int lind = 0; lind < char_word.length; lind++)
					word += String.valueOf(char_word[lind]);
				// Skips a word equal to the input ignoring case, so the input is not listed twice;
				// a skipped word does not count against the budget.
				if(str_low.equals(word.toLowerCase()))
					continue;
				summary_length += word.length() + 3;
				if(summary_length < 30)
					ls.add(word);
				else
					break;
			}
		}	
		
		return ls;
	}
	
	/**
	 * Opens and reads the file on every call. Any exception, such as a missing file, ends the scan
	 * and returns what was gathered so far.
	 */
	private ArrayList<String> GetSuggestionsFromFiles(String str)
	{
		ArrayList<String> ls = new ArrayList<String>();
		ls.add(str);
		
		String str_low = str.toLowerCase();
		try
		{					
			FileInputStream fstream = new FileInputStream(dict_filename);
				
			String str_line;
			breader = new BufferedReader(new InputStreamReader(fstream, "UTF-16LE"));
			// Discards the first character of the stream before reading lines.
			breader.read();
			int summary_length = 0;
			summary_length += str_low.length() + 3;
			if(breader != null)
				while((str_line = breader.readLine()) != null)
				{
					str_line = str_line.toLowerCase();
					// This assumes lines are sorted by first letter: the scan stops at the first
					// greater letter. An empty line or empty input makes charAt throw, and the
					// catch closes the file and returns the list gathered so far.
					if(str_low.charAt(0) < str_line.charAt(0))
						break;
					else if(str_low.charAt(0) > str_line.charAt(0))
						continue;
					// Lines no longer than the prefix cannot extend it, so an exact match is never
					// added.
					if(str_low.length() >= str_line.length())
						continue;
					if(str_line.startsWith(str_low))
					{	
						// Uses the same budget as the engine path: input length plus 3, then each
						// added line plus 3, stopping at the first line that reaches 30.
						summary_length += str_line.length() + 3;
						if(summary_length < 30)
							ls.add(str_line);
						else
							break;
					}
				}			
			breader.close();
		}
		catch(Exception ex)
		{
			try
			{
				if(breader != null)
					breader.close();
			}
			catch(Exception close_ex)
			{
			}
		}
		
		return ls;
	}
	
	
	public void AddWord(String str)
	{
		if(output_stream != null)
		{
		}
	}
	
	public void close_streams()
	{
	}
	
	/**
	 * One cache entry: the lowercased prefix, the word rows the engine returned, and how many of
	 * those rows hold words.
	 */
	private class WordsByPrefix
	{
		public String prefix_ = null;
		public char[][] output_jwords_ = null;
		public int words_cnt_ = 0;
	}
}
